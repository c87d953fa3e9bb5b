package com.zalneno.router.swiftlets.queue;

import javax.jms.Message;

public class RedeliveredSetter
	implements MessageManipulator
{
	public Message manipulate(Message msg, Object argument)
	{
		try
		{
			// The first redelivery is the second delivery and sets JMSXDeliveryCount to 2, and an
			// existing count of 3 becomes 4. Any exception leaves the message as far as it got and
			// returns it.
			msg.setJMSRedelivered(true);
			int deliveryCount = 2;
			if (msg.propertyExists("JMSXDeliveryCount"))
			{
				deliveryCount = msg.getIntProperty("JMSXDeliveryCount");
				deliveryCount++;
			}
			msg.setIntProperty("JMSXDeliveryCount", deliveryCount);
		}
		catch (Exception e) {}
		
		return msg;
	}
}
