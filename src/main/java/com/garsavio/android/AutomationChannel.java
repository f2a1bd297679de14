package com.garsavio.android;

import com.garsavio.communication.CommunicationChannelBase;
import com.garsavio.communication.EventQueueThreadBase;
import com.garsavio.communication.MessageDispatchThread;
import com.garsavio.communication.methods.EnsureVisibleMethod;
import com.garsavio.communication.methods.FindFromPointMethod;
import com.garsavio.communication.methods.GetChildrenIdsMethod;
import com.garsavio.communication.methods.GetChildsMethod;
import com.garsavio.communication.methods.GetFullHierachyMethod;
import com.garsavio.communication.methods.GetPropertiesMethod;
import com.garsavio.communication.methods.GetScreenshotMethod;
import com.garsavio.communication.methods.ReplayActionMethod;
import com.garsavio.communication.methods.ReplayClickChildMethod;
import com.garsavio.communication.methods.ReplayClickMethod;
import com.garsavio.communication.methods.ReplayInvokeActionChildMethod;
import com.garsavio.communication.methods.ReplayKeySequenceMethod;
import com.garsavio.communication.methods.ReplayTouchMethod;
import com.garsavio.core.ClientSocket;
import com.garsavio.core.EventChannel;
import com.garsavio.core.MessageQueue;

import java.util.UUID;

/**
 * The agent's server for the test tool: the automation methods on every connection, and the
 * recorded events pushed to every connection as lines.
 */
class AutomationChannel extends CommunicationChannelBase
{
	private final GarsavioAndroidAutomation automation;

	AutomationChannel(int port, GarsavioAndroidAutomation automation)
	{
		super(port);
		this.automation = automation;
	}

	@Override
	protected MessageDispatchThread CreateMessageDispachtThread(ClientSocket client, UUID uuid)
	{
		ViewRegistry tree = automation.getViewRegistry();
		MessageDispatchThread thread = new MessageDispatchThread("AutomationDispatchThread", client, uuid);
		thread.setDaemon(true);
		thread.RegisterMethod(new GetPropertiesMethod(tree));
		thread.RegisterMethod(new GetChildsMethod(tree));
		thread.RegisterMethod(new GetChildrenIdsMethod(tree));
		thread.RegisterMethod(new FindFromPointMethod(tree));
		thread.RegisterMethod(new EnsureVisibleMethod(tree));
		thread.RegisterMethod(new GetScreenshotMethod(tree));
		thread.RegisterMethod(new ReplayClickMethod(tree));
		thread.RegisterMethod(new ReplayClickChildMethod(tree));
		thread.RegisterMethod(new ReplayTouchMethod(tree));
		thread.RegisterMethod(new ReplayKeySequenceMethod(tree));
		thread.RegisterMethod(new ReplayActionMethod(tree));
		thread.RegisterMethod(new ReplayInvokeActionChildMethod(tree));
		thread.RegisterMethod(new GetFullHierachyMethod(automation));
		return thread;
	}

	@Override
	protected EventChannel CreateEventQueueThread()
	{
		EventQueueThreadBase queue = new EventQueueThreadBase("AutomationEventQueue")
		{
			@Override
			protected MessageQueue GetQueue()
			{
				return GarsavioAndroidAutomation.getRecorder();
			}
		};
		queue.setDaemon(true);
		return queue;
	}
}
