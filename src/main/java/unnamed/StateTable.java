/*
 * Holds one state table read through ConfigReader: a type code, per-group jagged arrays of ids,
 * frame types, next steps, faces and labels, optional message ids, and a three-level list of
 * target states. parse reads the type key and passes the same reader to one of three loaders. Each
 * loader fills the arrays group by group, taking a row count from key t<i> and row fields from key
 * <i><j>. The loaders differ only in the stored type, the source of the group count, and loadMid's
 * mID keys.
 */
package unnamed;

public final class StateTable{
	/**
	 * Stored as 0, 1 or 2: file types 0 and 3 become 0, 1 and 4 become 1, and 2 stays 2.
	 */
	public int type ;
	
	public int count;
	
	/**
	 * ids, frameTypes, nextSteps, faces and labels are parallel arrays indexed [group][row], and
	 * they share one row count per group.
	 */
	public int[][] ids;
	
	public int[][] frameTypes;

	public int[][] nextSteps;

	public int[][] faces;
	
	public String[][] labels;
	
	public int mID;
	
	/**
	 * completeMID and getMID stay -1 unless loadMid finds their keys set to something other than
	 * "false".
	 */
	public int completeMID = -1;
	
	public int getMID = -1;
	
	/**
	 * toStates[i][j][k]: the outer split is on ",", each piece is split on "&", and each of those
	 * pieces on "|".
	 */
	public String[][][] toStates;//依次以 , & | 分隔的三级结构
	
	/**
	 * Returns null for any type code other than 0 to 4.
	 */
	public static final StateTable parse( String path ) {
		StateTable data;
		
		ConfigReader reader = ConfigReader.open( path );
		
		int type = reader.getInt( "type" );
		
		switch( type ) {
		case 1:
		case 4:
			data = loadCounted( reader );
			break;
			
		case 2:
			data = loadMid( reader );
			break;
			
		case 0:
		case 3:
			data = loadIndexed( reader );
			break;
			
		default:
			data = null;
			break;
		}
		
		return data;
	}
	
	/**
	 * Only loaders whose toState value is not "false" call this, so toStates stays null otherwise.
	 */
	private static final void parseToStates( String str,StateTable data ) {
		String[] list =  UiUtil.splitNonEmpty( str, "," );
		data.toStates = new String[list.length][][];
		for( int i = 0; i< list.length ;i++ ) {
			String[] status = UiUtil.splitNonEmpty( list[i], "&" );
			data.toStates[i] = new String[status.length][];
			for( int j = 0; j < data.toStates[i].length; j++ ) {
				data.toStates[i][j] = UiUtil.splitNonEmpty( status[j], "|" );System.out.println( "aaaaa"+data.toStates[i] );
			}
		}
	}

	public static final StateTable loadIndexed( ConfigReader reader ) {
		int i, j;
		
		int count  = reader.getInt( "count" );
		
		StateTable data = new StateTable();
		data.type = 0;
		data.count = count;
		
		data.ids = new int[ count ][];
		data.frameTypes = new int[ count ][];
		data.nextSteps = new int[ count ][];
		data.faces = new int[ count ][];
		data.labels = new String[ count ][];
		
		// The literal value "false" marks a table with no target states.
		if( !reader.getString( "toState" ).equals( "false" ) ) {
			StateTable.parseToStates( reader.getString( "toState" ), data);
		}
		
		// 加载每一组
		for( i = 0; i < count; i++ ) {
			// Key t<i> gives the row count of group i; a count of 0 leaves that group's arrays
			// empty.
			int size = reader.getInt( "t" + i );
			
			data.ids[ i ] = new int[ size ];
			data.ids[ i ] = new int[ size ];
			data.frameTypes[ i ] = new int[ size ];
			data.nextSteps[ i ] = new int[ size ];
			data.faces[ i ] = new int[ size ];
			data.labels[ i ] = new String[ size ];
			
			for( j = 0; j < size; j++ ) {
				// The row key is the group and row numbers written back to back with no separator;
				// group 2, row 5 reads key "25".
				String[] split = reader.getRow( "" + i + j );
				
				// Each row needs at least five fields: id, frame type, next step and face as
				// integers, then a label string. Non-numeric text in the first four makes
				// Integer.parseInt throw.
				data.ids[ i ][ j ] = Integer.parseInt( split[0] );
				data.frameTypes[ i ][ j ] = Integer.parseInt( split[1] );
				data.nextSteps[ i ][ j ] = Integer.parseInt( split[2] );
				data.faces[ i ][ j ] = Integer.parseInt( split[3] );
				data.labels[ i ][ j ] = split[4];
			}
		}
		
		return data;
	}

	public static final StateTable loadCounted( ConfigReader reader ) {
		int i, j;
		
		int count  = reader.getInt( "count" );
		
		StateTable data = new StateTable();
		data.type = 1;
		data.count = count;
		
		data.ids = new int[ count ][];
		data.frameTypes = new int[ count ][];
		data.nextSteps = new int[ count ][];
		data.faces = new int[ count ][];
		data.labels = new String[ count ][];
		
		if( !reader.getString( "toState" ).equals( "false" ) ) {
			StateTable.parseToStates( reader.getString( "toState" ), data);
		}
		
		
		// 加载每一组
		for( i = 0; i < count; i++ ) {
			int size = reader.getInt( "t" + i );
			
			data.ids[ i ] = new int[ size ];
			data.ids[ i ] = new int[ size ];
			data.frameTypes[ i ] = new int[ size ];
			data.nextSteps[ i ] = new int[ size ];
			data.faces[ i ] = new int[ size ];
			data.labels[ i ] = new String[ size ];
			
			for( j = 0; j < size; j++ ) {
				String[] split = reader.getRow( "" + i + j );
				
				data.ids[ i ][ j ] = Integer.parseInt( split[0] );
				data.frameTypes[ i ][ j ] = Integer.parseInt( split[1] );
				data.nextSteps[ i ][ j ] = Integer.parseInt( split[2] );
				data.faces[ i ][ j ] = Integer.parseInt( split[3] );
				data.labels[ i ][ j ] = split[4];
			}
		}
		
		return data;
	}

	/**
	 * Reads no count key: the group count is fixed at 6, so keys t0 to t5 must exist. mID is read
	 * unconditionally.
	 */
	public static final StateTable loadMid( ConfigReader reader ) {
		int i, j;
		
		StateTable data = new StateTable();
		data.mID = reader.getInt( "mID" );
		// The completeMID and getMID keys are read as strings first so that "false" can be told
		// apart from a number.
		if(!reader.getString( "completeMID" ).equals( "false" ))data.completeMID = reader.getInt( "completeMID" );
		if(!reader.getString( "getMID" ).equals( "false" )) data.getMID = reader.getInt( "getMID" );
		
		if( !reader.getString( "toState" ).equals( "false" ) ) {
			StateTable.parseToStates( reader.getString( "toState" ), data);
		}
		
		data.type = 2;
		data.count = 6;
		
		data.ids = new int[ data.count ][];
		data.frameTypes = new int[ data.count ][];
		data.nextSteps = new int[ data.count ][];
		data.faces = new int[ data.count ][];
		data.labels = new String[ data.count ][];
		
		// 加载每一组
		for( i = 0; i < data.count; i++ ) {
			int size = reader.getInt( "t" + i );
			
			data.ids[ i ] = new int[ size ];
			data.ids[ i ] = new int[ size ];
			data.frameTypes[ i ] = new int[ size ];
			data.nextSteps[ i ] = new int[ size ];
			data.faces[ i ] = new int[ size ];
			data.labels[ i ] = new String[ size ];
			
			for( j = 0; j < size; j++ ) {
				String[] split = reader.getRow( "" + i + j );
				
				data.ids[ i ][ j ] = Integer.parseInt( split[0] );
				data.frameTypes[ i ][ j ] = Integer.parseInt( split[1] );
				data.nextSteps[ i ][ j ] = Integer.parseInt( split[2] );
				data.faces[ i ][ j ] = Integer.parseInt( split[3] );
				data.labels[ i ][ j ] = split[4];
			}
		}
		
		return data;
	}
}
