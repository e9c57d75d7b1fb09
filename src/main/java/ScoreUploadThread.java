import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** Score upload thread which sends POST requests over HTTP. */
public class ScoreUploadThread extends Thread
{
	/**
	 * Static, so one listener receives the results of every upload.
	 */
	public static HighScores resultListener;
	
	/** Request Id */
	public int requestId;

	private ByteArrayOutputStream requestBuffer;
	private DataOutputStream requestStream;
	
	private HttpConnection connection;
	
	/** Creates a new ScoreUploadThread.  The thread will automatically begin the upload process.
	* @param server  Server URL.
	* @param requestId  Request Id.
	* @param gameCode  Game code
	* @param portalCode  Portal code.
	* @param playerName  Player name.
	* @param levelName  Group name
	* @param value  Score value.
	* @param retrieveScores  Retrieve scores flag.
	*/
	public ScoreUploadThread(String server, int requestId, String gameCode, String portalCode, String playerName, String levelName, String value, boolean retrieveScores) throws Exception
	{
		this.requestId = requestId;
		
		requestBuffer = new ByteArrayOutputStream();
		requestStream = new DataOutputStream(requestBuffer);
		
		//Create HTTP connection to the specified server.
		connection = (HttpConnection)Connector.open(server);
		
		//Write the request data to the outgoing stream.
		requestStream.writeInt(requestId); //Request Id
		requestStream.writeUTF(portalCode); //Portal code
		requestStream.writeUTF(gameCode); //Game code
		requestStream.writeUTF("playerName");
		requestStream.writeUTF(playerName);
		if(retrieveScores)
		{
			requestStream.writeUTF("ap-returnScoreGroup");
			requestStream.writeUTF("All");
		}
		requestStream.writeUTF("scoreGroup");
		requestStream.writeUTF(levelName);
		requestStream.writeUTF("score");
		requestStream.writeUTF(value); //Score value.
		
		// The thread starts only after the whole body is buffered; run() sends it.
		start();
	}

	/**
	 * An error is a long -1 and an int -1 followed by the code and message. A null message makes
	 * writeUTF throw, so this returns null.
	 */
	private byte[] encodeError(int errorCode, String errorDetails)
	{
		try
		{
			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(byteBuffer);
			stream.writeLong(-1);
			stream.writeInt(-1);
			stream.writeInt(errorCode);			
			stream.writeUTF(errorDetails);

			return byteBuffer.toByteArray();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}

   	public void run()
	{
		/** Response data. */
		byte[] data = null;
		DataInputStream is = null;
		
		try
		{
			// Content-Length must match the exact bytes written below.
			byte[] requestData = requestBuffer.toByteArray();
			requestBuffer.close();
			requestStream.close();

			//Written out the data into the outgoing data buffer, now write the content to the connection.
			//Set connection parameters. Write post data.
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Length", Integer.toString(requestData.length));
			connection.setRequestProperty("Connection", "close");
			OutputStream os = connection.openOutputStream();
			os.write(requestData);
			os.flush();
			os.close();

			//Collect response data.
			is = connection.openDataInputStream();

			//Check response code
			int rc = connection.getResponseCode();
			if (rc != HttpConnection.HTTP_OK)
				throw new Exception(rc + "");
			
			ByteArrayOutputStream rdata = new ByteArrayOutputStream();

			//Read the data into a buffer.
			int intCurrChar = 0;
			// The response is read one byte at a time until end of stream.
			while(-1 != (intCurrChar = is.read()))
				rdata.write(intCurrChar); //Write to byte array

			//Read OK.  Convert data to byte array.
			data = rdata.toByteArray();
			rdata.close();
		}
		catch (Exception ex)
		{
			data = encodeError(1001, ex.getMessage()); //Client-side error.
			ex.printStackTrace();
		}
		finally
		{
			//Close the HttpConnection but do it in a throwable method so that
			//any exceptions don't propagate.
			if (null != connection)
			{
				try
				{
					if (null != is)
						is.close();
					connection.close();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}

		//Trigger upload complete event for external listener.
		if (null != resultListener)
			resultListener.handleResponse(this.requestId, data);
	}
}
