package com.selrora.minis.oscilloscope;

/**
 * Per-trace settings. Scale indices default to 1 and coupling to 0.
 */
public class TraceConfig {
	public Trace trace;
	public int horizontalScaleIndex = 1;
	public int verticalScaleIndex = 1;
	public int couplingIndex = 0;
	public float verticalOffset = 0.0f;
	public boolean inverted = false;
}
