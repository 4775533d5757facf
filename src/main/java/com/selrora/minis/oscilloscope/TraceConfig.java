package com.selrora.minis.oscilloscope;

/**
 * Trigger settings: source channel 1 or 2, mode 1 (auto), 2 (normal) or 3 (single), edge 0 (rising)
 * or 128 (falling), level and HF reject. Source and mode default to 1 and edge to 0.
 */
public class TraceConfig {
	public Trace trace;
	public int sourceChannel = 1;
	public int mode = 1;
	public int edge = 0;
	public float level = 0.0f;
	public boolean hfReject = false;
}
