package com.jalsator.runtime;

/**
 * Process service slot 2, declared in its own process; OMProcessServiceHelper binds it by name.
 */
public class OMProcessService2 extends OMProcessService {
}
