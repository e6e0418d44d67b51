/*
 * Declares a public class in the server package with no fields or methods.
 */
package org.talsalix.first3d.server;

public class ClientReceiver {
}
