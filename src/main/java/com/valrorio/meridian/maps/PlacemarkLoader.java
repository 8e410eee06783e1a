/*
 * Loads the placemarks of one map, or a single placemark when a placemark key is given, through a
 * request, turns them into markers on background tasks and reports progress and marker changes to
 * a Callbacks owner as Transactions. Request pages arrive through onResponse. The first non-empty
 * page is built at once, later pages collect in pendingPlacemarks, and onComplete builds them as
 * one main task. Four RunningStatus fields order the request, readiness, marker building and
 * transaction delivery. Transactions made before resume() are held back and sent from it, and
 * onLoadFinish is reported only when these phases agree.
 */
package com.valrorio.meridian.maps;

import android.content.Context;
import android.os.AsyncTask;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.util.RunningStatus;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.requests.PlacemarkRequest;
import com.valrorio.meridian.requests.PlacemarksRequest;
import com.valrorio.meridian.util.Strings;
import com.valrorio.meridian.views.MeridianIconDrawable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

class PlacemarkLoader implements MeridianRequest.PageListener<List<Placemark>>, MeridianRequest.ErrorListener {

	/**
	 * Implemented by the owner of the loader; markerForPlacemark and getOptions are called from
	 * doInBackground, so they run off the main thread, and markerForPlacemark may return null to
	 * get the default marker.
	 */
	interface Callbacks {

		void onMarkersAdded(EditorKey mapKey, List<Marker> markers);

		void onLoadStart(EditorKey mapKey);

		void onLoadError(EditorKey mapKey, Throwable e);

		void onMarkersLoaded(EditorKey mapKey, List<Marker> markers);

		void onLoadFinish(EditorKey mapKey);

		void onLoadCancel(EditorKey mapKey);

		void clearMarkers();

		void onTransaction(Transaction transaction);

		Marker markerForPlacemark(Placemark placemark);
		
		MapOptions getOptions();

	}

	private final EditorKey mapKey;
	private final MeridianJSONRequest request;
	private final Context context;

	private final Callbacks callbacks;

	// ----------------------------------------
	// region Run Status...
	// ----------------------------------------

	private RunningStatus requestStatus = new RunningStatus();
	/**
	 * resume() finishes this status; until then dispatchTransaction and queueTransaction hold
	 * transactions back instead of sending them.
	 */
	private RunningStatus readyStatus = new RunningStatus(true);
	/**
	 * Started on the first response and finished once the request is done and no task is left.
	 */
	private RunningStatus placemarkStatus = new RunningStatus();
	/**
	 * Started when marker transactions begin to be sent and finished when pendingTransactions
	 * drains through onTransactionDone.
	 */
	private RunningStatus transactionStatus = new RunningStatus();

	// endregion Run Status

	// ----------------------------------------
	// region Markers and Placemarks...
	// ----------------------------------------

	private CopyOnWriteArrayList<Placemark> placemarks = new CopyOnWriteArrayList<Placemark>();
	/**
	 * Placemarks from pages after the first; the main task started by onComplete builds them
	 * together, and they are cleared when that task finishes.
	 */
	private CopyOnWriteArrayList<Placemark> pendingPlacemarks = new CopyOnWriteArrayList<Placemark>();

	private CopyOnWriteArrayList<Marker> markers = new CopyOnWriteArrayList<Marker>();
	/**
	 * Marker transactions made before resume(), replayed by it and removed one by one as their
	 * listener reports an outcome.
	 */
	private CopyOnWriteArrayList<Transaction> pendingTransactions = new CopyOnWriteArrayList<Transaction>();

	/**
	 * Tasks still running; an empty list together with a finished request means every marker has
	 * been built.
	 */
	private CopyOnWriteArrayList<PlacemarkTask> tasks = new CopyOnWriteArrayList<PlacemarkLoader.PlacemarkTask>();

	/**
	 * Markers supplied through addMarkers or applyTransaction, kept apart from markers built from
	 * placemarks.
	 */
	private CopyOnWriteArrayList<Marker> addedMarkers = new CopyOnWriteArrayList<Marker>();
	
	/**
	 * Transactions from dispatchTransaction made before resume(), sent and cleared by it.
	 */
	private CopyOnWriteArrayList<Transaction> queuedTransactions = new CopyOnWriteArrayList<Transaction>();

	/**
	 * Written from doInBackground threads as well as the main thread, so a concurrent map is used.
	 */
	private final ConcurrentHashMap<Marker, Placemark> placemarkByMarker = new ConcurrentHashMap<Marker, Placemark>();

	// endregion Markers and Placemarks

	private PlacemarkTask mainTask;

	private boolean visible;
	/**
	 * Each started task takes 0.1 less than the last: the first gets 1.9, the second 1.8, and once
	 * weight reaches 1 later tasks get exactly 1.
	 */
	private float weight = 2F;

	PlacemarkLoader(Context context, EditorKey mapKey, Callbacks callbacks, boolean visible, EditorKey placemarkKey) {

		// ----------------------------------------
		// region Constructor...
		// ----------------------------------------

		this.callbacks = callbacks;
		this.mapKey = mapKey;
		this.context = context;
		this.visible = visible;
		if (placemarkKey != null)
		{
			// The app key is the grandparent of the placemark key; the single result is wrapped in
			// a one-element list so it goes through the same onResponse as paged results, and null
			// is passed on as the end of data.
			this.request = new PlacemarkRequest.Builder().setPlacemarkID(placemarkKey.getId()).setAppKey(placemarkKey.getParent().getParent()).setErrorListener(this).setListener(new MeridianRequest.Listener<Placemark>() {
				@Override
				public void onResponse(Placemark response) {
					if (response == null)
						PlacemarkLoader.this.onResponse(null);
					else
					{
						ArrayList<Placemark> places = new ArrayList<Placemark>();
						places.add(response);
						PlacemarkLoader.this.onResponse(places);
					}
				}
			}).build();
		}
		else
		{
			this.request = new PlacemarksRequest.Builder().setMapKey(mapKey).setListener(this).setErrorListener(this).build();
		}
		// A loader created invisible sends nothing until setVisible(true).
		if (visible)
			startRequest();

		// endregion Constructor

	}

	/**
	 * Once requestStatus has been started, later calls return without sending the request again.
	 */
	private void startRequest() {

		// ----------------------------------------
		// region [private] startRequest()...
		// ----------------------------------------

		if (requestStatus.isStarted())
			return;

		requestStatus.start();
		request.sendRequest();

		callbacks.onLoadStart(mapKey);

		// endregion [private] startRequest()
	}

	// ----------------------------------------
	// region Getters...
	// ----------------------------------------

	List<Marker> getMarkers() {
		// Copies are returned, so callers cannot change the loader's lists.
		return new ArrayList<Marker>(markers);
	}

	List<Placemark> getPlacemarks() {
		return new ArrayList<Placemark>(placemarks);
	}

	List<Marker> getAddedMarkers() {
		return new ArrayList<Marker>(addedMarkers);
	}
	
	// endregion Getters

	void resume() {

		// ----------------------------------------
		// region resume()...
		// ----------------------------------------

		readyStatus.finish();

		// now send off all the queued up transactions.
		for (Transaction txn : queuedTransactions) {
			// Transactions held by dispatchTransaction are sent first, before the pending marker
			// transactions.
			callbacks.onTransaction(txn);
		}
		queuedTransactions.clear();
		
		if (visible) {
			// Pending marker transactions are replayed only if no transaction phase has started;
			// they stay in the list until onTransactionDone removes them.
			if (!transactionStatus.isStarted()) {
				for (Transaction txn : pendingTransactions)
					callbacks.onTransaction(txn);
				transactionStatus.start();
			}
			// If loading already finished with nothing left to send, finish is reported here.
			if (transactionStatus.isDone())
				callbacks.onLoadFinish(mapKey);
		}
		else {
			// An invisible loader reports finish without sending marker transactions.
			callbacks.onLoadFinish(mapKey);
		}

		// endregion resume()
	}

	// ----------------------------------------
	// region Request Events...
	// ----------------------------------------

	@Override
	public void onComplete() {

		// Everything gathered after the first page is built in one main task; it is added to tasks
		// before requestStatus finishes, so onTaskFinished cannot see a done request with an empty
		// task list in between.
		if (pendingPlacemarks.size() > 0) {
			Placemark[] pArr = new Placemark[pendingPlacemarks.size()];
			startTask(pendingPlacemarks.toArray(pArr), true);
		}

		requestStatus.finish();

	}

	@Override
	public void onError(Throwable e) {

		requestStatus.error(e);
		callbacks.onLoadError(mapKey, e);

	}

	@Override
	public void onResponse(List<Placemark> results) {

		if (!placemarkStatus.isStarted())
			placemarkStatus.start();

		if (results != null && results.size() > 0) {

			// Only the first non-empty page is built at once so markers appear early; for pages of
			// 100, 100 and 50, the first 100 start a task and the other 150 wait for onComplete.
			if (placemarks.size() == 0) {

				placemarks.addAll(results);
				Placemark[] arr = new Placemark[results.size()];
				startTask(results.toArray(arr), false);

			} else {

				placemarks.addAll(results);
				pendingPlacemarks.addAll(results);

			}

		} else {

			// A null or empty result marks the end of data.
			requestStatus.finish();

			// With a task still running, onTaskFinished does this finishing work instead.
			if (tasks.size() <= 0) {

				placemarkStatus.finish();
				callbacks.onMarkersAdded(mapKey, new ArrayList<Marker>(markers));

				// Started and finished at once so the transaction phase reads as done when no
				// marker transaction was sent.
				if (!transactionStatus.isStarted()) {
					transactionStatus.start();
					transactionStatus.finish();
				}

				// Finish is reported only after resume() has run.
				if (readyStatus.isDone() && transactionStatus.isDone())
					callbacks.onLoadFinish(mapKey);

			}

		}

	}

	// endregion Request Events

	// ----------------------------------------
	// region Clear & Misc...
	// ----------------------------------------

	void clear() {

		// Tasks are cancelled first; a cancelled task returns null and its onPostExecute adds
		// nothing to the lists emptied below.
		for (PlacemarkTask task : tasks)
			task.cancel(true);
		tasks.clear();

		placemarks.clear();
		pendingPlacemarks.clear();

		// Listeners are detached so later changes to these markers emit no transactions.
		for (Marker m : markers)
			m.removeChangeListener(markerListener);
		markers.clear();

		for (Marker m : addedMarkers)
			m.removeChangeListener(markerListener);
		addedMarkers.clear();

		placemarkByMarker.clear();

		callbacks.clearMarkers();

		pendingTransactions.clear();

		mainTask = null;

	}

	void removeAddedMarkers() {

		if (addedMarkers.size() > 0) {

			// The remove transaction copies the markers before the list is cleared below.
			callbacks.onTransaction(new Transaction.Builder().setType(Transaction.Type.REMOVE).addMarkers(addedMarkers).build());
			for (Marker m : addedMarkers)
				m.removeChangeListener(markerListener);
			addedMarkers.clear();

		}

	}

	void setVisible(boolean visible) {

		// ----------------------------------------
		// region Visibility changed..
		// ----------------------------------------

		this.visible = visible;

		if (visible)
			startRequest();

		// Only after marker building is done: visible sends UPDATE to show the built markers
		// again, hidden sends REMOVE; added markers are not included, and the ready queue is
		// bypassed.
		if (placemarkStatus.isDone() && markers.size() > 0) {
			callbacks.onTransaction(new Transaction.Builder().addMarkers(markers).setType(visible ? Transaction.Type.UPDATE : Transaction.Type.REMOVE).build());
		}

		// endregion Visibliity changed

	}

	// endregion Clear & Misc

	// ----------------------------------------
	// region Transactions...
	// ----------------------------------------
	
	private void dispatchTransaction(Transaction transaction) {
		// getMarkers returns null for an empty transaction, so empty ones are dropped here.
		if ((transaction.getMarkers() == null) || (transaction.getMarkers().length <= 0))
			return;

		if (readyStatus.isDone()) {
			callbacks.onTransaction(transaction);
		} else {
			queuedTransactions.add(transaction);
		}
	}

	private void queueTransaction(Transaction transaction) {

		// ----------------------------------------
		// region queueTransaction()...
		// ----------------------------------------

		if ((transaction.getMarkers() == null) || (transaction.getMarkers().length <= 0))
			return;

		// When ready, the marker transaction is sent only if visible; a hidden loader neither
		// sends nor stores it.
		if (readyStatus.isDone()) {
			if (!transactionStatus.isStarted())
				transactionStatus.start();
			if (visible) {
				callbacks.onTransaction(transaction);
			}
		} else {

			// Before resume() it is kept for replay there.
			pendingTransactions.add(transaction);

		}

		// endregion queueTransaction()
	}

	// endregion Transactions

	// ----------------------------------------
	// region cancel(), getPlacemark()...
	// ----------------------------------------

	void cancel() {

		// Each phase is cancelled only while running, and onLoadCancel is reported once if any
		// phase was.
		boolean anyCancels = false;

		if (requestStatus.isRunning()) {
			request.cancel();
			requestStatus.cancel();
			anyCancels = true;
		}

		if (placemarkStatus.isRunning()) {
			for (PlacemarkTask task : tasks)
				task.cancel(true);
			tasks.clear();
			placemarkStatus.cancel();
			anyCancels = true;
		}

		if (transactionStatus.isRunning()) {
			transactionStatus.cancel();
			pendingTransactions.clear();
			anyCancels = true;
		}

		if (anyCancels && callbacks != null)
			callbacks.onLoadCancel(mapKey);

	}

	Placemark getPlacemark(Marker marker) {
		// Gives null for markers not built from a placemark or removed by a REMOVE transaction.
		return placemarkByMarker == null ? null : placemarkByMarker.get(marker);
	}

	// endregion cancel(), getPlacemark()

	// ----------------------------------------
	// region Add markers...
	// ----------------------------------------
	
	void addMarkers(Collection<Marker> markers) {
		if (markers.size() > 0) {
			addedMarkers.addAll(markers);
			for (Marker marker : markers)
				marker.addChangeListener(markerListener);
			// The transaction carries every added marker, not only the new ones: with 2 added
			// earlier and 3 now, it holds 5.
			dispatchTransaction(new Transaction.Builder().setType(Transaction.Type.UPDATE).addMarkers(addedMarkers).build());
		}
	}
	
	void applyTransaction(Transaction t) {
		
		if ((t.getMarkers() == null) || (t.getMarkers().length <= 0))
			return;
		
		for (Marker m : t.getMarkers()) {
			// REMOVE detaches the marker from both lists and the placemark map; any other type
			// adopts a marker the loader does not yet track into addedMarkers.
			if (t.getType() == Transaction.Type.REMOVE) {
				if (addedMarkers.contains(m)) {
					m.removeChangeListener(markerListener);
					addedMarkers.remove(m);
				}
				if (markers.contains(m)) {
					m.removeChangeListener(markerListener);
					markers.remove(m);
				}
				placemarkByMarker.remove(m);
			} else if (!addedMarkers.contains(m) && !markers.contains(m)) {
				addedMarkers.add(m);
				m.addChangeListener(markerListener);
			}
		}
		
		dispatchTransaction(t);
		
	}
	
	// endregion Add markers

	// ----------------------------------------
	// region [private] startTask(), onTaskFinished()...
	// ----------------------------------------

	private void startTask(Placemark[] places, boolean main) {

		PlacemarkTask task = new PlacemarkTask();
		// The main task is marked so pendingPlacemarks is cleared when it finishes.
		if (main)
			mainTask = task;

		// each new task gets a slightly lower weight, never below 1
		if (weight <= 1f)
			task.setWeight(1f);
		else {
			weight = weight - 0.1f;
			task.setWeight(weight);
		}

		tasks.add(task);
		task.execute(places);

	}

	private void onTaskFinished(PlacemarkTask task, ArrayList<Marker> newMarkers) {

		// Removed before the checks below, so the last finishing task sees an empty list.
		tasks.remove(task);

		if (task == mainTask) {
			pendingPlacemarks.clear();
			mainTask = null;
		}

		if (newMarkers.size() > 0) {

			// The owner is told about the new markers before they join markers.
			callbacks.onMarkersLoaded(mapKey, newMarkers);

			markers.addAll(newMarkers);
			for (Marker marker : newMarkers)
				marker.addChangeListener(markerListener);

			// The transaction has the default UPDATE type and 500 ms animation; completion,
			// cancellation and failure all go to onTransactionDone, and the animation event is
			// ignored.
			queueTransaction(new Transaction.Builder().addMarkers(newMarkers).setListener(new Transaction.Listener() {

				@Override
				public void onTransactionAnimationComplete() {
				}

				@Override
				public void onTransactionCanceled() {
					onTransactionDone(this);
				}

				@Override
				public void onTransactionComplete() {
					onTransactionDone(this);
				}

				@Override
				public void onTransactionFailed() {
					onTransactionDone(this);
				}

			}).build());

		}

		// Finishing work runs only for the last task after the request has ended.
		if (requestStatus.isDone() && tasks.size() <= 0) {

			placemarkStatus.finish();
			callbacks.onMarkersAdded(mapKey, new ArrayList<Marker>(markers));

			// With nothing pending and no transaction phase started, loading is finished at once.
			if (pendingTransactions.size() <= 0 && !transactionStatus.isStarted()) {

				transactionStatus.start();
				transactionStatus.finish();
				callbacks.onLoadFinish(mapKey);

			} else if (newMarkers.size() <= 0 && transactionStatus.isStarted()) {

				// This last task built no markers while an earlier transaction phase was running,
				// so that phase is closed here.
				transactionStatus.finish();
				callbacks.onLoadFinish(mapKey);

			}

		}

	}

	// endregion [private] startTask(), onTaskFinished()

	// ----------------------------------------
	// region [private] Markers/Transactions events...
	// ----------------------------------------

	private final Marker.ChangeListener markerListener = new Marker.ChangeListener() {

		// rightAway picks INVALIDATE, otherwise UPDATE; the transaction is never animated and goes
		// straight to the owner regardless of readiness or visibility.
		@Override
		public void onMarkerChanged(Marker marker, boolean rightAway) {

			// ----------------------------------------
			// region onMarkerChanged()...
			// ----------------------------------------

			Transaction transaction = new Transaction.Builder().addMarker(marker).setType(rightAway ? Transaction.Type.INVALIDATE : Transaction.Type.UPDATE).setAnimated(false).build();
			callbacks.onTransaction(transaction);

			// endregion onMarkerChanged()
		}

	};

	private void onTransactionDone(Transaction.Listener listener) {

		// ----------------------------------------
		// region onTransactionDone()...
		// ----------------------------------------

		for (Transaction txn : pendingTransactions) {
			// Matched by listener, which is unique per marker transaction; removing while
			// iterating works because the list's iterator walks a snapshot.
			if (txn.getListener().equals(listener))
				pendingTransactions.remove(txn);
		}

		// The load finishes when the last pending transaction reports back after all markers are
		// built.
		if (placemarkStatus.isDone() && transactionStatus.isRunning() && pendingTransactions.size() <= 0) {
			transactionStatus.finish();
			callbacks.onLoadFinish(mapKey);
		}

		// endregion onTransactionDone
	}

	// endregion [private] Markers/Transactions events

	// ----------------------------------------
	// region Map Task...
	// ----------------------------------------

	private class PlacemarkTask extends AsyncTask<Placemark, Void, ArrayList<Marker>> {

		/**
		 * Set by startTask before execute and given only to default markers.
		 */
		private float weight = 1f;

		@Override
		protected final ArrayList<Marker> doInBackground(Placemark... places) {

			// ----------------------------------------
			// region [protected] doInBackground()...
			// ----------------------------------------

			ArrayList<Marker> markers = new ArrayList<Marker>(places.length);

			for (Placemark place : places) {

				// Cancellation is checked before each placemark, so a cancelled task stops early.
				if (this.isCancelled())
					break;

				Marker marker = null;
				PlacemarkMarkerOptions options = PlacemarkMarkerOptions.fromPlacemark(place);
				options.setTextSizeInDP(callbacks.getOptions().PLACEMARK_FONT_SIZE);
				// An owner-supplied marker is used when not null; it gets the computed options
				// only if it has none, or the configured text size if its options hold 12f.
				Marker custom = callbacks.markerForPlacemark(place);
				if (custom != null) {
					marker = custom;
					if (marker instanceof PlacemarkMarker) {
						PlacemarkMarker placemarkMarker = (PlacemarkMarker) marker;
						if (placemarkMarker.getPlacemarkMarkerOptions() == null) {
							placemarkMarker.setPlacemarkMarkerOptions(options);
						} else if (placemarkMarker.getPlacemarkMarkerOptions().getTextSize() == 12f) {
							placemarkMarker.getPlacemarkMarkerOptions().setTextSizeInDP(options.getTextSize());
						}
					}
					markers.add(marker);
				} else if (!place.isHideOnMap() && (!Strings.isNullOrEmpty(place.getName()) || MeridianIconDrawable.TypeHandler.getStringForType(place.getType()) != null)) {
					marker = new FlatPlacemarkMarker.Builder(context).setPlacemark(place).build();
					marker.setWeight(weight);
					markers.add(marker);
				}

				if (marker != null) {
					placemarkByMarker.put(marker, place);
				}
			}

			// A cancelled task returns null, which onPostExecute ignores.
			return this.isCancelled() ? null : markers;

			// endregion [protected] doInBackground()
		}

		// ----------------------------------------
		// region [protected] onPostExecute()...
		// ----------------------------------------

		@Override
		protected void onPostExecute(ArrayList<Marker> result) {

			if (result == null)
				return;

			onTaskFinished(this, result);

		}

		// endregion [protected] onPostExecute()

		void setWeight(float weight) {
			this.weight = weight;
		}

	}

	// endregion Map Task

}
