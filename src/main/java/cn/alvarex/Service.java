/*
 * Owns the one gateway list that every send, read and delete goes through, plus the optional queue
 * and the listener hooks. startService starts every gateway that is not yet STARTED and waits for
 * all of them. Only then does it create and start a QueueManager and set STARTED. stopService
 * works in reverse, stopping the queue first and then the gateways. An outgoing message goes to
 * the router, then the balancer, then the chosen gateway, and the outcome is written into the
 * message. Reads go to each started inbound gateway, either in turn or each on its own thread.
 */
package cn.alvarex;

import cn.alvarex.balancing.LoadBalancer;
import cn.alvarex.balancing.RoundRobinLoadBalancer;
import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.helper.Logger;
import cn.alvarex.queues.QueueManager;
import cn.alvarex.routing.DefaultRouter;
import cn.alvarex.routing.Router;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SMS engine (singleton): its gateways, sending (at once or queued), reading and deleting
 * received messages, and the listeners told of messages and calls.
 */
public class Service {
	public enum ServiceStatus {
		STARTING, STARTED, STOPPING, STOPPED
	}

	/** Timings of the AT layer, in milliseconds. */
	public static class Settings {
		/** Pause after an AT command before its response is read. */
		public int AT_WAIT = 200;

		/** Pause after a modem reset. */
		public int AT_WAIT_AFTER_RESET = 5000;

		/** Pause before a message body is sent. */
		public int AT_WAIT_CGMS = 200;

		/** Start gateways side by side instead of one after another. */
		public boolean CONCURRENT_GATEWAY_START = true;
	}

	/**
	 * Created on the first getInstance call; that method is synchronized so two threads cannot
	 * create two instances.
	 */
	private static Service instance;

	private final Settings settings = new Settings();

	/** Changed by web threads while polling threads go through it. */
	private final Collection<AGateway> gateways = new CopyOnWriteArrayList<AGateway>();

	/**
	 * volatile so queueMessage and thReadMessages see changes made inside the synchronized start
	 * and stop without taking that lock.
	 */
	private volatile ServiceStatus serviceStatus = ServiceStatus.STOPPED;

	/**
	 * Null before startService and after stopService; startService creates one only when none
	 * exists.
	 */
	private QueueManager queueManager;

	/**
	 * volatile so a router or balancer set while messages are being routed takes effect from the
	 * next message.
	 */
	private volatile Router router = new DefaultRouter();

	private volatile LoadBalancer loadBalancer = new RoundRobinLoadBalancer();


	/**
	 * Each listener is optional; a null listener means that hook is skipped.
	 */
	private volatile IOutboundMessageNotification outboundMessageNotification;

	private volatile ICallNotification callNotification;

	private volatile IQueueSendingNotification queueSendingNotification;


	private Service() {
	}

	public static synchronized Service getInstance() {
		if (instance == null) {
			instance = new Service();
		}
		return instance;
	}

	public Settings getSettings() {
		return settings;
	}

	public Logger getLogger() {
		return Logger.getInstance();
	}

	public Collection<AGateway> getGateways() {
		return gateways;
	}

	/**
	 * The first gateway with an equal id wins, and the result is null when none matches.
	 */
	public AGateway getGateway(String gatewayId) {
		for (AGateway gtw : gateways) {
			if (gtw.getGatewayId().equals(gatewayId)) {
				return gtw;
			}
		}
		return null;
	}

	/**
	 * Duplicate ids are not rejected; getGateway would then only ever return the first one.
	 */
	public void addGateway(AGateway gateway) {
		gateways.add(gateway);
	}

	public ServiceStatus getServiceStatus() {
		return serviceStatus;
	}

	public QueueManager getQueueManager() {
		return queueManager;
	}

	/** Starts the gateways not yet started, then the queue. */
	public synchronized void startService() throws InterruptedException {
		// Set before the gateways start so status readers can see that a start is in progress.
		serviceStatus = ServiceStatus.STARTING;
		List<Thread> starters = new ArrayList<Thread>();
		for (final AGateway gtw : gateways) {
			// Gateways already STARTED are skipped, so a repeated startService starts only new or
			// stopped ones.
			if (gtw.getStatus() == AGatewayHelper.GatewayStatuses.STARTED) {
				continue;
			}
			Runnable start = () -> {
				try {
					gtw.startGateway();
				} catch (Exception e) {
					// A failing gateway is logged and the others still start; the service still
					// reaches STARTED.
					Logger.getInstance().logError("Gateway failed to start.", e, gtw.getGatewayId());
				}
			};
			// In concurrent mode each gateway gets its own thread named "start-" plus its id;
			// otherwise gateways start one after another on this thread.
			if (settings.CONCURRENT_GATEWAY_START) {
				Thread t = new Thread(start, "start-" + gtw.getGatewayId());
				t.start();
				starters.add(t);
			} else {
				start.run();
			}
		}
		// Waiting for every starter means the queue begins only after all start attempts have
		// ended.
		for (Thread t : starters) {
			t.join();
		}
		// A manager left from an earlier start is reused rather than duplicated.
		if (queueManager == null) {
			queueManager = new QueueManager();
			queueManager.start();
		}
		serviceStatus = ServiceStatus.STARTED;
		Logger.getInstance().logInfo("Service started.", null, null);
	}

	/** Stops the queue and every gateway. */
	public synchronized void stopService() throws InterruptedException {
		serviceStatus = ServiceStatus.STOPPING;
		if (queueManager != null) {
			queueManager.shutdown();
			// Waits at most 5000 ms for the queue thread, then drops it either way so the next
			// start builds a fresh one.
			queueManager.join(5000);
			queueManager = null;
		}
		for (AGateway gtw : gateways) {
			try {
				// Gateways already STOPPED are skipped; a failure is logged and the remaining
				// gateways are still stopped.
				if (gtw.getStatus() != AGatewayHelper.GatewayStatuses.STOPPED) {
					gtw.stopGateway();
				}
			} catch (Exception e) {
				Logger.getInstance().logError("Gateway failed to stop.", e, gtw.getGatewayId());
			}
		}
		serviceStatus = ServiceStatus.STOPPED;
		Logger.getInstance().logInfo("Service stopped.", null, null);
	}

	/** The gateway the router and the balancer choose for a message, or null. */
	private AGateway routeMessage(OutboundMessage msg) {
		// The router narrows the gateway list and the balancer picks one; either step can end in
		// null.
		return loadBalancer.balance(msg, router.route(msg, gateways));
	}

	/**
	 * Sends the message now, through the gateway the router and balancer choose. The message
	 * carries the result (status, reference, failure cause).
	 */
	public boolean sendMessage(OutboundMessage msg) throws TimeoutException, GatewayException, java.io.IOException, InterruptedException {
		AGateway gtw = routeMessage(msg);
		// With no gateway, the message is marked FAILED with NO_ROUTE and nothing is thrown.
		if (gtw == null) {
			msg.setMessageStatus(OutboundMessage.MessageStatuses.FAILED);
			msg.setFailureCause(OutboundMessage.FailureCauses.NO_ROUTE);
			return false;
		}
		try {
			return gtw.sendMessage(msg);
		} catch (TimeoutException | GatewayException | java.io.IOException e) {
			msg.setMessageStatus(OutboundMessage.MessageStatuses.FAILED);
			msg.setFailureCause(OutboundMessage.FailureCauses.GATEWAY_FAILURE);
			throw e;
		}
	}

	/** Puts the message in the send queue; false when the service is not running. */
	public boolean queueMessage(OutboundMessage msg) {
		// The field is read once so the null check and the call use the same manager, even if
		// stopService clears the field in between.
		QueueManager qm = queueManager;
		// False when the service is stopped, starting or stopping, or when the queue refuses the
		// message.
		return serviceStatus == ServiceStatus.STARTED && qm != null && qm.queueMessage(msg);
	}

	/** Sends a message taken from the queue, telling the listeners before and after. */
	public void sendQueuedMessage(OutboundMessage msg) {
		AGateway gtw = routeMessage(msg);
		if (gtw == null) {
			msg.setMessageStatus(OutboundMessage.MessageStatuses.FAILED);
			msg.setFailureCause(OutboundMessage.FailureCauses.NO_ROUTE);
		} else {
			// Runs only when a gateway was chosen, just before the send.
			if (queueSendingNotification != null) {
				queueSendingNotification.process(gtw, msg);
			}
			try {
				gtw.sendMessage(msg);
			} catch (Exception e) {
				msg.setMessageStatus(OutboundMessage.MessageStatuses.FAILED);
				msg.setFailureCause(OutboundMessage.FailureCauses.GATEWAY_FAILURE);
				Logger.getInstance().logError("Queued message not sent.", e, gtw.getGatewayId());
			}
		}
		// Runs after every attempt, including NO_ROUTE, when gtw is null.
		if (outboundMessageNotification != null) {
			outboundMessageNotification.process(gtw, msg);
		}
	}

	/** Reads the messages of a class from every started inbound gateway into msgList. */
	public void readMessages(List<InboundMessage> msgList, InboundMessage.MessageClasses msgClass) throws TimeoutException, GatewayException, java.io.IOException, InterruptedException {
		for (AGateway gtw : gateways) {
			// Gateways are read in list order; an exception from one ends the loop, and later
			// gateways are not read.
			if (gtw.isInbound() && gtw.getStatus() == AGatewayHelper.GatewayStatuses.STARTED) {
				gtw.readMessages(msgList, msgClass);
			}
		}
	}

	/**
	 * Reads from the started inbound gateways side by side, one thread each. A gateway that fails
	 * is logged and skipped; false when the service is not running or the wait was interrupted.
	 */
	public boolean thReadMessages(List<InboundMessage> msgList, InboundMessage.MessageClasses msgClass) {
		if (serviceStatus != ServiceStatus.STARTED) {
			return false;
		}
		List<Thread> readers = new ArrayList<Thread>();
		// Reader threads add to this list at the same time; msgList itself is touched only by this
		// thread, after the joins.
		final List<InboundMessage> all = new CopyOnWriteArrayList<InboundMessage>();
		for (final AGateway gtw : gateways) {
			if (!gtw.isInbound() || gtw.getStatus() != AGatewayHelper.GatewayStatuses.STARTED) {
				continue;
			}
			Thread t = new Thread(() -> {
				List<InboundMessage> read = new ArrayList<InboundMessage>();
				try {
					gtw.readMessages(read, msgClass);
				} catch (Exception e) {
					Logger.getInstance().logError("Reading messages failed.", e, gtw.getGatewayId());
				}
				// Messages a gateway added before it threw are still kept, because this runs after
				// the catch.
				all.addAll(read);
			}, "read-" + gtw.getGatewayId());
			t.start();
			readers.add(t);
		}
		try {
			for (Thread t : readers) {
				t.join();
			}
		} catch (InterruptedException e) {
			return false;
		}
		// Each gateway's batch lands in the order the threads finished, not in the order of the
		// gateway list.
		msgList.addAll(all);
		return true;
	}

	/** Deletes the message from the gateway that received it. */
	public boolean deleteMessage(InboundMessage msg) throws TimeoutException, GatewayException, java.io.IOException, InterruptedException {
		// The gateway is found through the id stored on the message; an unknown id returns false
		// without an error.
		AGateway gtw = getGateway(msg.getGatewayId());
		return gtw != null && gtw.deleteMessage(msg);
	}

	/** An incoming call seen on a gateway (+CLIP). */
	public void notifyCall(AGateway gateway, String callerId) {
		// With no listener set, the call is ignored.
		if (callNotification != null) {
			callNotification.process(gateway, callerId);
		}
	}

	/**
	 * Passing null removes the listener; the same holds for the other setters.
	 */
	public void setOutboundMessageNotification(IOutboundMessageNotification n) {
		outboundMessageNotification = n;
	}

	public void setCallNotification(ICallNotification n) {
		callNotification = n;
	}

	public void setQueueSendingNotification(IQueueSendingNotification n) {
		queueSendingNotification = n;
	}

	public void setLoadBalancer(LoadBalancer loadBalancer) {
		this.loadBalancer = loadBalancer;
	}

	public void setRouter(Router router) {
		this.router = router;
	}
}
