package com.seltavio.cca.core.observer;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's own event bus (not android.app.NotificationManager). A listener registers for a set of
 * events and, optionally, for the classes whose events it wants; events are delivered on the main
 * thread.
 */
public class NotificationManager {

	/**
	 * Kinds of events on the bus.
	 */
	public enum Event {
		/** Stored data changed (sender: the class whose data changed). */
		DATA_UPDATE,
		DATA_SYNC_BEGIN,
		DATA_SYNC_UPDATE,
		DATA_SYNC_FINISH,
		SERVER_SYNC_MAIN_DATA_COMPLETE,
		SERVER_SYNC_COMMUNITY_COMPLETE,
		RESTORE_PURCHASE_COMPLETE,
		RULE_CHANGED,
		/** An activity got a result; data is an {@link ActivityResult}. */
		ACTIVITY_RESULT_RECEIVED,
		LOLLIPOP_HANGUP_COMPLETE
	}

	/**
	 * A receiver of bus events.
	 */
	public interface EventListener {
		/**
		 * @param event  the kind of event
		 * @param sender the class that sent it, null when unknown
		 * @param data   what the sender passed along, may be null
		 */
		void onEvent(Event event, Class<?> sender, Object data);
	}

	/**
	 * Payload of {@link Event#ACTIVITY_RESULT_RECEIVED}.
	 */
	public static class ActivityResult {
		public final int requestCode;
		public final int resultCode;
		public final Intent data;

		public ActivityResult(int requestCode, int resultCode, Intent data) {
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			this.data = data;
		}
	}

	private static class Registration {
		final EventListener listener;
		final EnumSet<Event> events;
		final Set<Class<?>> senders;

		Registration(EventListener listener, EnumSet<Event> events, Class<?>[] senders) {
			this.listener = listener;
			this.events = events == null ? EnumSet.allOf(Event.class) : EnumSet.copyOf(events);
			// a null among the classes stands for any sender, as no class at all does
			this.senders = senders == null || senders.length == 0 || Arrays.asList(senders).contains(null) ? null
					: new HashSet<Class<?>>(Arrays.asList(senders));
		}

		boolean accepts(Event event, Class<?> sender) {
			if (!events.contains(event)) return false;
			if (senders == null) return true;
			if (sender == null) return false;
			for (Class<?> cls : senders) {
				if (cls.isAssignableFrom(sender)) return true;
			}
			return false;
		}
	}

	private static final CopyOnWriteArrayList<Registration> registrations = new CopyOnWriteArrayList<>();
	private static Handler mainHandler;

	private NotificationManager() {
	}

	/**
	 * Registers a listener for the given events, sent by any of the given classes (or by anyone when
	 * no class, or a null class, is given). Registering again adds to what the listener already gets.
	 */
	public static void register(EventListener listener, EnumSet<Event> events, Class<?>... senders) {
		if (listener == null) return;
		registrations.add(new Registration(listener, events, senders));
	}

	/**
	 * Removes every registration of the listener.
	 */
	public static void unregister(EventListener listener) {
		Iterator<Registration> it = registrations.iterator();
		while (it.hasNext()) {
			Registration registration = it.next();
			if (registration.listener == listener) registrations.remove(registration);
		}
	}

	/**
	 * Posts {@link Event#DATA_UPDATE}: the sender's data changed.
	 */
	public static void post(Object sender, Object data) {
		post(Event.DATA_UPDATE, sender, data);
	}

	/**
	 * Posts an event. The sender may be a class or an instance (its class is used). Listeners whose
	 * event set and sender classes match get it on the main thread, in registration order.
	 */
	public static void post(final Event event, Object sender, final Object data) {
		final Class<?> senderClass = sender == null ? null : sender instanceof Class ? (Class<?>) sender : sender.getClass();
		if (Looper.myLooper() == Looper.getMainLooper()) {
			deliver(event, senderClass, data);
		} else {
			getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					deliver(event, senderClass, data);
				}
			});
		}
	}

	private static synchronized Handler getMainHandler() {
		if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
		return mainHandler;
	}

	private static void deliver(Event event, Class<?> sender, Object data) {
		Set<EventListener> notified = new HashSet<>();
		for (Registration registration : registrations) {
			// a listener registered twice for the event still gets it once; one removed by an
			// earlier listener of this event gets it no more
			if (registration.accepts(event, sender) && registrations.contains(registration)
					&& notified.add(registration.listener)) {
				registration.listener.onEvent(event, sender, data);
			}
		}
	}
}
