package com.norrino.StarWalk2Free;

public final class Manifest {
	/**
	 * Both permission names begin with the app package name followed by ".permission.".
	 */
	public static final class permission {
		/** Permission to receive Google Play Push notifications. */
		public static final String C2D_MESSAGE = "com.norrino.StarWalk2Free.permission.C2D_MESSAGE";

		/** Permission to receive Amazon notifications. */
		public static final String RECEIVE_ADM_MESSAGE = "com.norrino.StarWalk2Free.permission.RECEIVE_ADM_MESSAGE";
	}
}
