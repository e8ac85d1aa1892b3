package com.normenix.tool;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.normenix.util.ByteHex;
import com.normenix.util.security.KeyUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.KeyPair;
import java.util.Date;

/**
 * The KeyManager is used to create a pair of keys and to write both of them in hex format to a key file.
 **/
public class KeyManager
{

	private static SBLogger logger;

	/**
	 * Creates a public and private key pair and appends them to the given file.
	 * @param keyFile file the keys are appended to
	 **/
	public static void create(File keyFile)
	{
		KeyPair keyPair = KeyUtil.getKeyPair();

		byte encodedPublicKey[] = keyPair.getPublic().getEncoded();
		String publicHex = ByteHex.convert(encodedPublicKey);

		byte encodedPrivateKey[] = keyPair.getPrivate().getEncoded();
		String privateHex = ByteHex.convert(encodedPrivateKey);
		StringBuffer buffer = new StringBuffer(strings[4]).append(new Date()).append(strings[6]).append(publicHex).append(strings[2]).append(privateHex).append(strings[1]);
		try(FileWriter fileWriter = new FileWriter(keyFile.getAbsolutePath(),true)){
			fileWriter.write(buffer.toString());
			fileWriter.flush();
		}catch(IOException ie){
			logger.errorWithClassInfo("",ie,false,KeyManager.class);
		}
	}

	public static void main(String args[])
	{
		String homePath = strings[5];
		create(new File(homePath,strings[3]));
	}

    private static final String[] strings;

    // Decodes the string table of this class in two parts, each with its own data and salt.
    static{
        String[] decoded = new String[7];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = '\u0006';
        int pos = -1;
        int salt = 48;
        boolean lastPart = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 78;
                        break;
                    case 1:
                        mask = 104;
                        break;
                    case 2:
                        mask = 100;
                        break;
                    case 3:
                        mask = 112;
                        break;
                    case 4:
                        mask = 8;
                        break;
                    case 5:
                        mask = 91;
                        break;
                    default:
                        mask = 12;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (salt ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = '\u001c';
            pos = -1;
            salt = 29;
            lastPart = true;
        }
        strings = decoded;
        logger = LogManager.getLogger(strings[0]);
    }
}
