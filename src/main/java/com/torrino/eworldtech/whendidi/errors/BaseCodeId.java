package com.torrino.eworldtech.whendidi.errors;

/**
 *
 * Base ids for error codes. Each subsystem or kind of error should be added here.
 */
final class BaseCodeId {

	/**
	 * Each code is a base plus a small offset, so a base leaves room for offsets 1 to 99 before
	 * reaching the next base.
	 */
	static final int BASE = 0;
	static final int EVENTS_BASE = 100;
	static final int MEASUREMENTS_BASE = 200;
	static final int TOPICS_BASE = 300;
	static final int DROPBOX_BASE = 400;
	static final int STORAGE_BASE = 500;
	static final int FAVOURITES_BASE = 500;

}
