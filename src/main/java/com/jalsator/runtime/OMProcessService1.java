package com.jalsator.runtime;

/**
 * Process service slot 1, declared in its own process; OMProcessServiceHelper binds it by name.
 */
public class OMProcessService1 extends OMProcessService {
}
