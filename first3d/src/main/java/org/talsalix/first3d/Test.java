/*
 * Downloads a web page and prints its body: main reads the connection's stream in chunks, then
 * decodes it once.
 */
package org.talsalix.first3d;

import com.sun.j3d.utils.universe.SimpleUniverse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.media.j3d.BranchGroup;
import javax.swing.JFrame;

public class Test extends JFrame
{
	private BranchGroup rootBranchGroup;
	private SimpleUniverse universe;
	
	
	public static void main(String[] args) throws Exception
	{
		URL url = new URL("http://studio.example");
		URLConnection cnx = url.openConnection();
		InputStream is = cnx.getInputStream();
		
		ByteArrayOutputStream byteOS = new ByteArrayOutputStream();
		int numberOfBytesRead =0;
		byte[] buffer = new byte[100];
		
		// read gives -1 only at end of stream; writing just numberOfBytesRead bytes keeps stale
		// buffer bytes out.
		while( ( numberOfBytesRead = is.read(buffer) ) != -1 )
		{
			byteOS.write(buffer,0,numberOfBytesRead);
		}

		// Decoding once after all reads keeps multi-byte characters split across chunks whole; the
		// platform default charset applies.
		String response = new String(byteOS.toByteArray());
		System.out.println(response);
	}
}
