/*
 * Loads a key=value text resource from the classpath into static fields that drive SMS charging,
 * and builds the SMS command text from those fields. load reads the resource as bytes, decodes
 * them to a String and looks each key up line by line. Every typed getter goes through
 * getConfigValue; arrays are split on commas by splitString, and numbers are parsed by parseInt or
 * parseByte. All state is static and shared, so load must run before buildSmsCommand, and a second
 * load overwrites every field it assigns.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * 程序配置
 * 
 */
public final class GameConfig {

	/**
	 * Set by load from the mode key. A value of 1 makes buildSmsCommand compose the command; any
	 * other value, including 0 for a missing or unparsable key, uses the first smsCommands entry.
	 */
	public static byte mode;	

	/**
	 * Comma-separated smsCommand value with empty pieces dropped. It is null rather than an empty
	 * array when nothing remains, so a non-null array always has an element 0.
	 */
	public static String[] smsCommands;

	public static String smsPrefix;

	// 短信发送到哪个号码
	public static String smsPhoneNum = "106600000000";

	// 短信的内容
	public static String smsMsg;

	// 资费
	public static int price = 1;

	// 发送次数
	public static int sendTimes = 1;
	
	// 需要计费几次
	public static int needCount = 1;

	
	//////////////////////////
	
	public static int serviceCode = 108;
	/**
	 * gameId, channelId and extraCode are appended verbatim in mode 1. A null gameId or channelId
	 * is appended by StringBuffer as the text "null".
	 */
	public static String gameId;
	public static String channelId;
	public static String extraCode;


	///////////////////////////
	/**
	 * 加载配置文件
	 * 
	 * @param filePath
	 */
	public static final void load( String filePath ) {
		// If the resource is missing, fileText is null and every lookup returns null, so the
		// string fields become null and the parseInt of price throws.
		String fileText = readFileText( filePath );
		String temp = null;
		
		temp = getConfigValue( fileText, "addMenu" );		
		temp = getConfigValue( fileText, "addMenuLink" );
		


		

		// 开机画面显示的时间
		short[] logoTime;
		getConfigArray( fileText, "logo" );
		logoTime = getShortArray( fileText, "logoTime" );
		
		// 游戏简介
		temp = substringBetween( fileText, "aboutus:", "aboutusEnd" );

		
		// 计费方式
		mode = getByte( fileText, "mode" );
		// 短信计费方式
		smsCommands = getConfigArray( fileText, "smsCommand" );
		
		// A missing smsPhoneNum key replaces the field's default with null.
		smsPrefix = getConfigValue( fileText, "smsPrefix" );
		smsPhoneNum = getConfigValue( fileText, "smsPhoneNum" );		
		
		
		// 短信内容
		smsMsg = getConfigValue( fileText, "smsMsg" );
		

		// gameId
		gameId = getConfigValue( fileText, "gameId" );
		
		// cpId
		temp = getConfigValue( fileText, "cpId" );
		
	
		
		// channelId
		channelId = getConfigValue( fileText, "channelId" );
		// price, sendTimes and needCount must be present and numeric. Integer.parseInt throws on
		// null or non-numeric text, and load does not catch it.
		temp = getConfigValue( fileText, "price" );
		price = Integer.parseInt( temp );
		
		temp = getConfigValue( fileText, "logoBgColor" );
		getIntArray( temp ,",");
		
		
		temp = getConfigValue( fileText, "sendTimes" );
		sendTimes = Integer.parseInt( temp );
		
		temp = getConfigValue( fileText, "needCount" );
		needCount = Integer.parseInt( temp );

	}

	/**
	 * In mode 1 the command is prefix, "D", gameId, channelId, serviceCode, "S", uniqueValue, a
	 * two-digit index, then extraCode. For example, prefix "P", gameId "G", channelId "C",
	 * uniqueValue "U" and index 3 give "PDGC108SU03".
	 */
	public static final String buildSmsCommand( int index, String uniqueValue ) {
		String smsCommand = null;
		StringBuffer retBuffer = null;
		if( mode == 1 ) {
			retBuffer = new StringBuffer();
			retBuffer.append( smsPrefix );
			retBuffer.append( "D" );
			retBuffer.append( gameId );
			retBuffer.append( channelId );
			retBuffer.append( serviceCode + "S" );
			retBuffer.append( uniqueValue );
			
			// 序号补足两位
			if( index < 10 ) {
				// A negative index also takes this branch, so -1 becomes "0-1"; an index of 100 or
				// more is appended in full.
				retBuffer.append( "0" + index );
			} else {
				retBuffer.append( index );
			}
			
			if( extraCode != null && !extraCode.equals( "" ) ) {
				retBuffer.append( extraCode );
			}
			
			return retBuffer.toString();
		} else {
			// Outside mode 1, index and uniqueValue are ignored.
			if( smsCommands != null ) {
				smsCommand = smsCommands[0];
			}
		}
		
		return smsCommand;
	}
	///////////////////
	//加载资源文件的部分方法
	//读取文件
	public static final String readFileText( String path ) {
		if( path == null || path.equals( "" ) ) {
			return null;
		}
		
		String fileText = null;
		// An empty resource is returned as a zero-length array rather than null, so it decodes to
		// an empty String.
		byte[] fileBytes = readResourceBytes( path );
		if( fileBytes == null ) {
			System.out.println( path + "文件不存在" );
			return null;
		}
		
		// 以 UTF-8 BOM 开头时按 UTF-8 解码
		if( fileBytes.length > 3 && ( fileBytes[0] == -17 && fileBytes[1] == -69 && fileBytes[2] == -65 ) ) {
			try {
				fileText = new String( fileBytes, "UTF-8" );
			} catch( UnsupportedEncodingException e ) {
				e.printStackTrace();
			} catch( Exception e ) {
				e.printStackTrace();
			}
		} else {
			try {
				// ISO8859-1 maps each byte to one char, so ASCII keys and values still match while
				// non-ASCII bytes become single Latin-1 chars.
				fileText = new String( fileBytes, "ISO8859-1" );
			} catch( UnsupportedEncodingException e ) {
				e.printStackTrace();
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}
		
		return fileText;
	}
	public static final byte[] readResourceBytes( String path ) {
		if( path == null || path.equals( "" ) ) {
			return null;
		}
		
		InputStream is = null;
		byte[] dataBytes = null;
		try {
			is = new GameConfig().getClass().getResourceAsStream( path );
			if( is == null ) {
				return null;
			}
			
			//读取资源：大小未知时分块读入
			int iSize = 0;
			// When available() gives no size, the stream is copied in 4096-byte chunks until read
			// returns -1. Otherwise an array of the reported size is filled by a single read call.
			if( ( iSize = is.available() ) <= 0 ) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[ 4096 ];
				int count = 0;
				while( ( count = is.read( buffer ) ) != -1 ) {
					bos.write( buffer, 0, count );
				}
				dataBytes = bos.toByteArray();
			} else {
				dataBytes = new byte[ iSize ];
				is.read( dataBytes );
			}
		} catch( IOException e ) {
			e.printStackTrace();
		} finally {
			try {
				if( is != null ) {
					is.close();
				}
			} catch( IOException e ) {
				e.printStackTrace();
			}
		}
       		
		return dataBytes;
	}
	/**
	 * Lines are separated only by "\r\n". The first line that starts with key followed by "="
	 * wins, and everything after the "=" is returned, including spaces. For "price=2", key "price"
	 * gives "2", and key "pric" does not match.
	 */
	public static final String getConfigValue( String fileText, String key ) {
		if( fileText == null || key == null || fileText.equals( "" ) || key.equals( "" ) ) {
			return null;
		}
		
		String[] tempFileText = splitString( fileText, "\r\n" );
		if( tempFileText == null ) {
			return null;
		} else {
			for( int idx = 0; idx < tempFileText.length; idx++ ) {
				if( tempFileText[idx] == null || tempFileText[idx].equals( "" ) ) {
					continue;
				} else {
					if( tempFileText[idx].startsWith( key + "=" ) ) {
						return tempFileText[idx].substring( ( key + "=" ).length() );
					}
				}
			}
		}
		
		return null;
	}
	/**
	 * Empty pieces are skipped, and null is returned when no non-empty piece exists. For "a,,b,"
	 * with ",": "a" is kept, the empty piece between the commas is dropped, "b" is kept, and the
	 * loop ends at the string's end, giving ["a","b"]. The array grows by one copy per kept piece.
	 */
	public static final String[] splitString( String destText, String spliter ) {
		if( destText == null || spliter == null ) {
			return null;
		}
		
		String[] strArray = null;
		int startIndex = 0;
		int endIndex = 0;
		String subText = null;
		while( startIndex < destText.length() ) {
			endIndex = destText.indexOf( spliter, startIndex );
			if( endIndex != -1 ) {
				subText = destText.substring( startIndex, endIndex );
				if( !subText.equals( "" ) ) {
					if( strArray == null ) {
						strArray = new String[1];
					} else {
						String[] tempArray = new String[ strArray.length + 1 ];
						System.arraycopy( strArray, 0, tempArray, 0, strArray.length );
						strArray = tempArray;
					}
					
					strArray[strArray.length - 1] = destText.substring( startIndex, endIndex );
				}
				
				startIndex = endIndex + spliter.length();                
			} else {
				subText = destText.substring( startIndex );
				if( !subText.equals( "" ) ) {
					if( strArray == null ) {
						strArray = new String[1];
					} else {
						String[] tempArray = new String[ strArray.length + 1 ];
						System.arraycopy( strArray, 0, tempArray, 0, strArray.length );
						strArray = tempArray;
					}
					
					strArray[strArray.length - 1] = destText.substring( startIndex );
				}
				
				break;
			}
		}
		
		return strArray;
	}
	/**
	 * endStr is searched from the start of startStr, not from after it. With "aboutus:Hi
	 * aboutusEnd", start "aboutus:" and end "aboutusEnd", the start is at 0, the end is at 11, and
	 * the result is substring(8, 11), which is "Hi ". A null startStr means the text begins at 0.
	 */
	public static final String substringBetween( String totalStr, String startStr, String endStr ) {
		if( totalStr == null || totalStr.equals( "" ) ) {
			return null;
		}

		int startStrLen = 0;
		int startIndex = 0;
		int endIndex = 0;
		if( startStr == null ) {
			startStrLen = 0;
			startIndex = 0;
		} else {
			startStrLen = startStr.length();
			startIndex = totalStr.indexOf( startStr );
		}
		
		if( startIndex > -1 ) {
			if( endStr == null ) {
				if( startStr == null ) {
					return totalStr;
				} else {
					return totalStr.substring( startIndex + startStrLen );
				}
			} else {
				endIndex = totalStr.indexOf( endStr, startIndex );
				if( endIndex > -1 ) {
					if( startStr == null ) {
						return totalStr.substring( 0, endIndex );
					} else {
						return totalStr.substring( startIndex + startStrLen, endIndex );
					}
				} else {
					return null;
				}
			}
		} else {
			return null;
		}
	}
	/**
	 * A missing key yields 0 through parseByte.
	 */
	public static final byte getByte( String fileText, String key ) {
		String value = getConfigValue( fileText, key );
		return parseByte( value );
	}
	public static final short[] getShortArray( String fileText, String key ) {
		String value = getConfigValue( fileText, key );
		return toShortArray( value, "," );
	}
	/**
	 * Each int is narrowed by a cast, so values outside the short range wrap; 70000 becomes 4464.
	 */
	public static final short[] toShortArray( String destStr, String spilter ) {
		short[] ret = null;
		
		int[] intArray = getIntArray( destStr, spilter );
		if( intArray == null ) {
			return null;
		} else {
			ret = new short[intArray.length];
			for( int idx = 0; idx < intArray.length; idx++ ) {
				ret[idx] = ( short ) intArray[idx];
			}
		}
		
		return ret;
	}
	public static final String[] getConfigArray( String fileText, String key ) {
		String value = getConfigValue( fileText, key );
		return splitString( value, "," );
	}
	/**
	 * Returns null for null or empty input, or when the split leaves no pieces. A piece that fails
	 * to parse becomes 0.
	 */
	public static final int[] getIntArray( String destStr, String spilter ) {
		if( destStr == null || destStr.equals( "" ) ) {
			return null;
		}

		String[] strArray = splitString( destStr, spilter );
		int[] intArray = null;
		if( strArray != null ) {
			intArray = new int[strArray.length];
			for( int idx = 0; idx < strArray.length; idx++ ) {
				intArray[idx] = parseInt( strArray[idx] );
			}
		}
		
		return intArray;
	}
	/**
	 * A "0x" or "0X" prefix is read as hex, so "0x1F" gives 31. Parsing stays within the byte
	 * range, so "0x80" or "200" fails and silently yields 0.
	 */
	public static final byte parseByte( String str ) {
		if( str == null || str.equals( "" ) ) {
			return ( byte ) 0;
		}

		byte bVal = 0;
		try {
			if( str.startsWith( "0x" ) || str.startsWith( "0X" ) ) {
				bVal = Byte.parseByte( str.substring( 2 ), 16 );
			} else {
				bVal = Byte.parseByte( str );
			}
		} catch( Exception e ) {
		}
		
		return bVal;
	}
	/**
	 * Like parseByte, but a failure prints its stack trace before returning 0.
	 */
	public static final int parseInt( String str ) {
		if( str == null || str.equals( "" ) ) {
			return 0;
		}
		
		int iVal = 0;
		try {
			if( str.startsWith( "0x" ) || str.startsWith( "0X" ) ) {
				iVal = Integer.parseInt( str.substring( 2 ), 16 );
			} else {
				iVal = Integer.parseInt( str );
			}
		} catch( Exception e ) {
			e.printStackTrace();
		}
		
		return iVal;
	}

}
