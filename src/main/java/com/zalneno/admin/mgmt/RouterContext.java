/*
 * Holds the explorer's JMS link to the router and its copy of the configuration tree. The
 * constructor sends a route-info request and blocks for the reply, then starts a daemon thread
 * that keeps reading the temporary reply queue. That thread hands updates to apply on the Swing
 * thread and command replies to the replies map. execute, running on the caller's thread, waits on
 * the map's monitor for the reply carrying its correlation ID.
 */
package com.zalneno.admin.mgmt;

import com.zalneno.admin.protocol.AdminProtocol;
import com.zalneno.admin.protocol.MgmtUpdate;
import com.zalneno.jms.QueueConnectionFactoryImpl;
import com.zalneno.jms.QueueImpl;
import com.zalneno.mgmt.Entity;
import com.zalneno.mgmt.Property;
import com.zalneno.util.SwiftUtilities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.swing.SwingUtilities;

/**
 * A router as the explorer sees it: a JMS client of the router's management queue. It keeps a
 * copy of the swiftlet configurations that the router's updates keep current, on the Swing
 * thread, so the nodes watching the copy update the tree. Commands go to the router in the act
 * context and wait for their result.
 */
public class RouterContext {
  /**
   * In milliseconds: each wait for the router, in the constructor and in execute, lasts at most 30
   * seconds.
   */
  static final long TIMEOUT = 30000;

  QueueConnection connection = null;
  QueueSession session = null;
  QueueSender sender = null;
  TemporaryQueue replyQueue = null;
  QueueReceiver receiver = null;
  String routerName = null;
  List configurations = null;
  String[] actContext = null;
  /**
   * Maps correlation ID to reply payload; it is also the monitor that execute waits on and
   * dispatch notifies.
   */
  Map replies = new HashMap();
  /**
   * Guarded by replies; ids are the counter's decimal string: 0, 1, 2 and so on.
   */
  int nextId = 0;

  /**
   * Connects to the router's management queue and fetches the router's name and configurations;
   * from then on the router sends its updates.
   */
  public RouterContext(String host, int port, String user, String password) throws JMSException {
    connection = new QueueConnectionFactoryImpl(host, port).createQueueConnection(user, password);
    session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    sender = session.createSender(new QueueImpl(AdminProtocol.MGMT_QUEUE));
    // replies and updates come on the temporary queue, read by a session of its own
    replyQueue = session.createTemporaryQueue();
    receiver = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE).createReceiver(replyQueue);
    connection.start();

    ObjectMessage request = session.createObjectMessage();
    request.setStringProperty(AdminProtocol.MSG_TYPE, AdminProtocol.ROUTEINFO_REQUEST);
    request.setJMSReplyTo(replyQueue);
    sender.send(request);
    Message reply = null;
    // Other messages arriving first on the reply queue are skipped until the route-info reply.
    // Each receive may wait the full timeout, and a silent one fails the constructor.
    do {
      reply = receiver.receive(TIMEOUT);
      if (reply == null)
        throw new JMSException("No reply from the router's management queue");
    } while (!AdminProtocol.ROUTEINFO_REPLY.equals(reply.getStringProperty(AdminProtocol.MSG_TYPE)));
    routerName = reply.getStringProperty(AdminProtocol.MGMT_ROUTERNAME_PROP);
    configurations = (List)((ObjectMessage)reply).getObject();

    // The loop ends when receive returns null or throws, as JMS does once the connection is
    // closed.
    Thread t = new Thread("RouterContext") {
      public void run() {
        try {
          for (Message m = receiver.receive(); m != null; m = receiver.receive())
            dispatch((ObjectMessage)m);
        }
        catch (JMSException e) {
          // the connection is closed
        }
      }
    };
    // As a daemon the reader does not keep the JVM running after the windows close.
    t.setDaemon(true);
    t.start();
  }

  public String getRouterName() { return routerName; }

  /**
   * @return the swiftlet configurations in start order
   */
  public List getConfigurations() { return configurations; }

  public void setActContext(String[] ctx) { actContext = ctx; }

  /**
   * Sends the command line to be executed on the entity of the act context and waits for its
   * result; ctx and target are the calling node's context and the entity the act context names.
   * @return null or the result, starting with an AdminProtocol tag
   */
  public String[] execute(String[] ctx, Entity target, String[] cmdline) {
    try {
      String id = null;
      synchronized (replies) {
        id = String.valueOf(nextId++);
      }
      ObjectMessage msg = session.createObjectMessage(cmdline);
      msg.setStringProperty(AdminProtocol.MSG_TYPE, AdminProtocol.COMMAND_REQUEST);
      // The tree path comes from the act context set beforehand, not from the ctx argument.
      msg.setStringProperty(AdminProtocol.MGMT_TREEPATH_PROP, SwiftUtilities.concat(actContext, "/"));
      msg.setJMSCorrelationID(id);
      msg.setJMSReplyTo(replyQueue);
      synchronized (sender) {
        sender.send(msg);
      }
      long end = System.currentTimeMillis() + TIMEOUT;
      synchronized (replies) {
        while (!replies.containsKey(id) && System.currentTimeMillis() < end)
          replies.wait(Math.max(1, end - System.currentTimeMillis()));
        if (!replies.containsKey(id))
          return new String[]{AdminProtocol.ERROR, "No reply from the router"};
        // Removing the reply keeps the map from growing with answered requests.
        return (String[])replies.remove(id);
      }
    }
    catch (Exception e) {
      return new String[]{AdminProtocol.ERROR, e.toString()};
    }
  }

  void dispatch(ObjectMessage m) throws JMSException {
    String type = m.getStringProperty(AdminProtocol.MSG_TYPE);
    if (AdminProtocol.MGMT_UPDATE.equals(type)) {
      final MgmtUpdate update = (MgmtUpdate)m.getObject();
      // Updates are applied on the Swing thread because they change entities that tree nodes
      // watch.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          apply(update);
        }
      });
    }
    else if (m.getJMSCorrelationID() != null) {
      synchronized (replies) {
        replies.put(m.getJMSCorrelationID(), m.getObject());
        replies.notifyAll();
      }
    }
  }

  /**
   * Applies an update to the copy; one for an entity the copy lacks is dropped.
   */
  void apply(MgmtUpdate update) {
    // For a path of a configuration name followed by two child names, getEntity picks the
    // configuration by name and then descends one child per element.
    Entity entity = getEntity(update.getTreePath());
    if (entity == null)
      return;
    if (update.getType() == MgmtUpdate.ENTITY_ADD)
      entity.addEntity((Entity)update.getValue());
    else if (update.getType() == MgmtUpdate.ENTITY_REMOVE) {
      Entity child = entity.getEntity(update.getName());
      if (child != null)
        entity.removeEntity(child);
    }
    else if (update.getType() == MgmtUpdate.PROPERTY_CHANGE) {
      Property prop = entity.getProperty(update.getName());
      try {
        if (prop != null)
          prop.setValue(update.getValue());
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  Entity getEntity(String[] treePath) {
    Entity entity = null;
    Iterator it = configurations.iterator();
    while (entity == null && it.hasNext()) {
      Entity conf = (Entity)it.next();
      if (conf.getName().equals(treePath[0]))
        entity = conf;
    }
    for (int i = 1; entity != null && i < treePath.length; i++)
      entity = entity.getEntity(treePath[i]);
    return entity;
  }
}
