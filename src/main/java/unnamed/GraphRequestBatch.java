/*
 * Ordered list of Facebook GraphRequest objects that run together as one batch. The List methods
 * it overrides delegate through the matching *Request methods to one internal requests list. Each
 * instance takes a distinct batchId from a counter shared by every batch and keeps a list of
 * unique Callback objects and a Handler set from within the package. getGraphNodes runs the batch
 * with GraphRequest.executeBatchAndWait and returns the responses, while getOutputBatch starts it
 * with GraphRequest.executeBatchAsync and returns the task.
 */
package unnamed;

import android.os.Handler;

import com.facebook.GraphRequest;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class GraphRequestBatch extends AbstractList<GraphRequest> {

	public static interface Callback {

		void onBatchCompleted(GraphRequestBatch graphRequestBatch);
	}

	public static interface ProgressCallback extends Callback {

		void onBatchProgress(GraphRequestBatch graphRequestBatch, long l, long l2);
	}

	private List<GraphRequest> requests;

	private int count;

	private String name;

	/**
	 * Shared by all instances; incrementAndGet keeps ids distinct across threads, so the first
	 * batch created gets "1", the next "2", and so on.
	 */
	private static AtomicInteger idCounter = new AtomicInteger();

	private List<Callback> callbacks;

	private Handler callbackHandler;

	private final String batchId;

	public GraphRequestBatch() {

		this.requests = new ArrayList<GraphRequest>();
		count = 0;
		callbacks = new ArrayList<GraphRequestBatch.Callback>();
		batchId = Integer.valueOf(idCounter.incrementAndGet()).toString();
	}

	public GraphRequestBatch(Collection<GraphRequest> collection) {

		// The ArrayList copy means later changes to the passed collection do not reach this batch.
		requests = new ArrayList<GraphRequest>(collection);
		count = 0;
		callbacks = new ArrayList<GraphRequestBatch.Callback>();
		batchId = Integer.valueOf(idCounter.incrementAndGet()).toString();
	}

	public GraphRequestBatch(GraphRequest... graphRequest) {

		// Arrays.asList gives a fixed-size list backed by the varargs array: set writes through to
		// that array, while add and remove throw UnsupportedOperationException for a batch built
		// this way.
		this.requests = Arrays.asList(graphRequest);
		count = 0;
		callbacks = new ArrayList<GraphRequestBatch.Callback>();
		batchId = Integer.valueOf(idCounter.incrementAndGet()).toString();
	}

	public int getCount() {

		return count;
	}

	public final GraphRequest getRequest(int i) {

		return requests.get(i);
	}

	public final void addRequest(int i, GraphRequest graphRequest) {

		requests.add(i, graphRequest);
	}

	final void setCallbackHandler(Handler handler) {

		callbackHandler = handler;
	}

	public void addCallback(Callback callback) {

		// Duplicates are judged by equals, so adding the same callback twice keeps one entry.
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public final String getBatchId() {

		return batchId;
	}

	public final Handler getCallbackHandler() {

		return callbackHandler;
	}

	public final void clear() {

		requests.clear();
	}

	public final List<GraphRequest> getRequests() {

		return requests;
	}

	public final List<Callback> getCallbacks() {

		return callbacks;
	}

	public final String getName() {

		return name;
	}

	public final List<GraphResponse> getGraphNodes() {

		return loadGraphNodes();
	}

	public final GraphRequestAsyncTask getOutputBatch() {

		return loadOutput();
	}

	//region List implementation

	@Override
	public final int size() {

		return requests.size();
	}

	/**
	 * Mutations made through the List interface and through the *Request methods reach the same
	 * requests list.
	 */
	@Override
	public boolean add(GraphRequest graphRequest) {

		return addRequest(graphRequest);
	}

	public final boolean addRequest(GraphRequest graphRequest) {

		return requests.add(graphRequest);
	}

	@Override
	public void add(int i, GraphRequest graphRequest) {

		addRequest(i, graphRequest);
	}

	public final GraphRequest removeRequest(int i) {

		return requests.remove(i);
	}

	public final GraphRequest setRequest(int i, GraphRequest graphRequest) {

		return requests.set(i, graphRequest);
	}

	@Override
	public GraphRequest set(int i, GraphRequest graphRequest) {

		return setRequest(i, graphRequest);
	}

	@Override
	public GraphRequest remove(int i) {

		return removeRequest(i);
	}

	@Override
	public GraphRequest get(int i) {

		return getRequest(i);
	}

	List<GraphResponse> loadGraphNodes() {

		// Returns only after the whole batch has completed, with the responses the SDK produced.
		return GraphRequest.executeBatchAndWait(this);
	}

	GraphRequestAsyncTask loadOutput() {

		// Returns the started task without waiting for the requests to finish.
		return GraphRequest.executeBatchAsync(this);
	}

}
