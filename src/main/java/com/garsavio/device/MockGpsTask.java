package com.garsavio.device;

import java.util.TimerTask;

/**
 * Pushes the current mock location on each timer tick.
 */
class MockGpsTask extends TimerTask
{
    final MockGpsService service;

    MockGpsTask(MockGpsService service)
    {
        this.service = service;
    }

    @Override
    public void run()
    {
        service.pushLocation();
    }
}
