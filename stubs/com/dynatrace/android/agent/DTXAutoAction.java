package com.dynatrace.android.agent;

/**
 * Stand-in for the agent's automatically created action (the agent is not served). The
 * stand-in's enterAction never makes one; startTimer closes it as the agent's timer would.
 */
public class DTXAutoAction extends DTXAction {
    DTXAutoAction(String name) {
        super(name, null);
    }

    public void startTimer() {
        close("startTimer");
    }
}
