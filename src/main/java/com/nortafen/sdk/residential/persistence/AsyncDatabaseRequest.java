package com.nortafen.sdk.residential.persistence;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.nortafen.sdk.common.persistence.Database;
import com.nortafen.sdk.support.logging.UnikeyLogTags;
import com.nortafen.sdk.support.logging.Unilog;

import javax.inject.Inject;

/**
 * Loads a Cursor from the database through an AsyncTaskLoader and hands it to a Processor.
 */
public class AsyncDatabaseRequest implements LoaderManager.LoaderCallbacks<Cursor> {

	public interface Processor {
		void process(Cursor cursor);
	}

	/**
	 * Subclasses supply load(). A null context or database gives a null cursor, which
	 * onLoadFinished logs and skips.
	 */
	public static abstract class Loader extends AsyncTaskLoader<Cursor> {

		private final Database database;

		protected Loader(Context context, Database database) {
			super(context);

			this.database = database;
		}

		/**
		 * Perform/override this to load the Cursor instance from a local data store
		 *
		 * @param db the database on which to call methods
		 * @return a Cursor instance, if any was found, or null
		 */
		public abstract Cursor load(Database db);

		@Override
		public Cursor loadInBackground() {
			if (getContext() == null) {
				Unilog.w(UnikeyLogTags.DATA_FAILURE, "Got a null context: could not load data!");
				return null;
			}

			Database db = database;
			if (db == null) {
				Unilog.w(UnikeyLogTags.DATA_FAILURE, "Could not get an instance of the database!");
				return null;
			}

			return load(db);
		}
	}

	/**
	 * Shared across all requests, so each registration gets a fresh LoaderManager id. Ids start at
	 * 5 and only grow.
	 */
	private static int nextLoaderId = 5;
	private static int nextId() {
		return nextLoaderId++;
	}

	private final Processor processor;
	private final Loader loader;
	private boolean executed = false;

	/**
	 * An AsyncTaskLoader-based loader
	 *
	 * @param processor an implementation of Processor to process the loaded data
	 * @param loader the loader that reads the data from the database
	 */
	@Inject
	public AsyncDatabaseRequest(Processor processor, Loader loader) {
		this.processor = processor;
		this.loader = loader;
	}

	/**
	 * call this function to start the loading/processing/etc
	 *
	 * @param activity the Activity whose LoaderManager runs the loader
	 */
	public synchronized void execute(Activity activity) {
		// Registration with the LoaderManager happens at most once per request, on the first call
		// with a non-null activity. Later calls, and calls with a null activity, only force
		// another load.
		if ((activity != null) && !executed) {
			activity.getLoaderManager().initLoader(nextId(), null, this);
			loader.forceLoad();
			executed = true;
		} else {
			loader.forceLoad();
		}
	}

	@Override
	public android.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The id is ignored, and the same injected loader is returned for every id.
		Loader l = this.loader;
		if (l != null) {
			return l;
		} else {
			return null;
		}
	}

	@Override
	public void onLoadFinished(android.content.Loader<Cursor> loader, Cursor data) {
		if (data == null) {
			Unilog.w(UnikeyLogTags.DATA_STATE, "Got a null cursor! Can't process anything with this...");
		} else if (this.processor != null) {
			this.processor.process(data);
		}
	}

	@Override
	public void onLoaderReset(android.content.Loader<Cursor> loader) {
		// nothing to do for now
	}
}
