/*
 * Base of the handshake message types, and the factory that turns a handshake type number and a
 * stream positioned at the message body into the matching message object. createMessage draws on
 * the connection, hash context and handshake parameters to give certificate, key exchange and
 * finished messages the keys, randoms and buffered values they need. createPlainMessage builds
 * only the hello messages, which need none of that. Subclasses encode and parse their bodies
 * through encodeTo, getEncodedLength and read.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.RSAPublicKey;
import com.ixvetro.crypto.ParameterizedCipher;
import com.ixvetro.crypto.RsaKey;
import com.ixvetro.utils.Encodable;
import com.ixvetro.utils.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract class HandshakeMessage
    implements Encodable
{
    static HandshakeMessage createMessage(InputStream in, int messageType,
        int bytesRead, ProtocolVersion version,
        SSLConnection connection, HashContext hashContext,
        HandshakeParams handshakeParams)
        throws IOException
    {

        // Any number without a case ends in a fatal handshakeFailure alert.
        switch (messageType)
        {
        case 0:
            return new HelloRequest();

        case 1:
            return new ClientHello(in, bytesRead);
            
        case 2:
	    return new ServerHello(in);

	case 11:
	    if (handshakeParams.clientMode)
	    {
		// The raw certificates from the parameters become the chain's pinned hashes, the host
		// becomes its alias, and the factory becomes its provider.
		return new CertificateChain(handshakeParams.params.rawCertificates,
		    handshakeParams.host, handshakeParams.factory, in);
	    }
	    else
	    {
		return new CertificateChain(handshakeParams.params.rawCertificates,
		    handshakeParams.host,
		    handshakeParams.factory, in);
	    }

	case 12:
	    return new ServerKeyExchange(connection.writeSecurity,
		hashContext.localRandom, hashContext.peerRandom,
		connection.readSpec, handshakeParams.factory, in);

	case 13:
	    return new CertificateRequest(in);

	case 14:
	    return new ServerHelloDone(in);

	case 15:
	    // Version TLSv1 selects MasterSecret and any other version KeyMaterialBase; both receive
	    // the read spec's public key and the value taken from takeBuffered.
	    if (version.equals(ProtocolVersion.TLSv1))
	    {
		return new MasterSecret(handshakeParams.takeBuffered(), connection.cipher,
		    connection.readSpec.getPublicKey(), handshakeParams.factory,
		    in, connection);
	    }
	    else
	    {
		return new KeyMaterialBase(handshakeParams.takeBuffered(), connection.cipher,
		    connection.readSpec.getPublicKey(), handshakeParams.factory,
		    in, connection);
	    }

	case 16:
        // When keyExchangeType is 2, the message is read without a private key; otherwise a
        // private key is chosen and passed along with bytesRead.
        if(connection.writeSecurity.keyExchangeType == 2) {
            ClientKeyExchange keyExchange = ClientKeyExchange.createKeyExchange(version);
            keyExchange.initFromStream(connection.writeSecurity,
                    handshakeParams.negotiatedVersion,
                    handshakeParams.cipher,
                    handshakeParams.factory,
                    handshakeParams.params.sessionReusable, in);
            return keyExchange;
        } else {
            ParameterizedCipher keyCipher;
            // The parameters' own private key is used only when the write cipher is exportable,
            // the bit length of the first certificate's RSA modulus exceeds the cipher's keySize,
            // and such a key exists; a 1024-bit modulus against a keySize of 512 passes the length
            // test. In every other case the key held by the write spec's chain is used.
            if (connection.writeSecurity.writeCipher.exportable
            && ByteUtil.bitLength(((RsaKey)(RSAPublicKey)connection.writeSpec.getFirstCertificate().getPublicKey()).modulus)
              > connection.writeSecurity.writeCipher.keySize
            && handshakeParams.params.privateKey != null)
            {
	        keyCipher = handshakeParams.params.privateKey;
            }
            else
            {
	        keyCipher = connection.writeSpec.privateKey;
            }

            ClientKeyExchange keyExchange = ClientKeyExchange.createKeyExchange(version);
            keyExchange.initWithKeyLength(connection.writeSecurity,
             handshakeParams.negotiatedVersion,
             keyCipher, bytesRead, handshakeParams.cipher,
             handshakeParams.factory,
             handshakeParams.params.sessionReusable, in);
            return keyExchange;
        }

	case 20:
	    // server mode is actually client's finished message
	    if (version.equals(ProtocolVersion.TLSv1))
	    {
		// Version TLSv1 picks TLSFinished and any other version SSL3Finished, each getting the
		// inverted clientMode flag.
		return new TLSFinished(!handshakeParams.clientMode, handshakeParams.takeBuffered(),
		    connection.cipher, handshakeParams.factory, in);

	    }
	    else
	    {
		return new SSL3Finished(!handshakeParams.clientMode, handshakeParams.takeBuffered(),
		    connection.cipher, handshakeParams.factory, in);
	    }

	default:
            throw new ProtocolAlertException("Unrecognized type" + messageType, "SSL_TLS",
		new Alert(AlertLevel.fatal, AlertDescription.handshakeFailure));
	}
    }

    // accepts only the hello messages
    static HandshakeMessage createPlainMessage(InputStream in, int messageType,
        int bytesRead)
        throws IOException
    {
        // Only types 0, 1 and 2 are built here; everything else, including types createMessage
        // accepts, ends in a fatal handshakeFailure alert.
        switch (messageType)
        {
        case 0:
            return new HelloRequest();

        case 1:
            return new ClientHello(in, bytesRead);

        case 2:
            return new ServerHello(in);

        default:
            throw new ProtocolAlertException("Unexpected or unrecognized message" + messageType,
                "SSL_TLS", new Alert(AlertLevel.fatal, AlertDescription.handshakeFailure));
        }
    }

    /**
     * Returns the number createMessage dispatches on, such as 11 for CertificateChain.
     */
    public abstract int getType();
    public abstract String toString();
    /**
     * encodeTo is paired with getEncodedLength; in CertificateChain the length counts every byte
     * encodeTo writes, including the 3-byte prefix.
     */
    public abstract void encodeTo(OutputStream dest)
                throws IOException;
    public abstract int getEncodedLength();
    public abstract void read(InputStream src)
        throws IOException;
}
