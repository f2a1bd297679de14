/*
 * Process-wide event list. getInstance creates one EventList lazily, enqueue appends, and
 * getEvents returns the live list itself, so holders see later additions and can change them.
 */
package com.garsavio.device.service;

import com.garsavio.core.Event;
import com.garsavio.core.MessageQueue;

import java.util.ArrayList;
import java.util.List;

public class EventList implements MessageQueue {

	List events;
	private static EventList instance;
	
	private EventList()
	{
		events = new ArrayList();
	}
	
	public static EventList getInstance(){
		if (instance == null) {
			instance = new EventList();
		}
		return instance;
	}
	
	@Override
	public void enqueue(Event event) {
	    events.add(event);
	}

	@Override
	public List getEvents() {	    
		return this.events;
	}
}
