package com.jalsator.runtime;

/**
 * Process service slot 0, declared in its own process; OMProcessServiceHelper binds it by name.
 */
public class OMProcessService0 extends OMProcessService {
}
