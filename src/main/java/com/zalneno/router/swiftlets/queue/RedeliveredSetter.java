package com.zalneno.router.swiftlets.queue;

import javax.jms.Message;

public class RedeliveredSetter
	implements MessageManipulator
{
	public Message manipulate(Message msg, Object argument)
	{
		try
		{
			// The first redelivery sets JMSXDeliveryCount to 1, and an existing count of 3 becomes
			// 4. Any exception leaves the message as far as it got and returns it.
			msg.setJMSRedelivered(true);
			int deliveryCount = 1;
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
