/*
 * Encodes one gauge image into an output stream as a Runnable, so the work can be handed to a
 * thread or an executor. Each constructor stores one gauge type together with the encode mode. run
 * dispatches on that mode, so the mode must match the constructor used, because the other gauge
 * fields stay null.
 */
package com.raldaro.wcf.components.gauge;

import com.raldaro.wcf.jclass.legacy.spotlight.gauge.cylinder.Cylinder;
import com.raldaro.wcf.jclass.util.swing.encode.EncoderException;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.io.IOException;
import java.io.OutputStream;

public class GaugeRunner implements Runnable
{
	public enum Encode
	{
		PULSE, GRAPH, CIRCULAR, CYLINDER,
	}

	/**
	 * Holds an encoding failure from run, because run cannot throw checked exceptions. Read it
	 * with getException after run finishes.
	 */
	protected Exception exception = null;
	protected Encode encode;

	// Gauges
	protected BasePulseGauge gauge;
	protected Graph graph;
	protected BaseCircularGauge circularGauge;
	protected Cylinder cylinder;

	// output
	protected OutputStream streamOut;

	public GaugeRunner(Encode encode, BasePulseGauge gauge, OutputStream outputStream)
	{
		this.encode = encode;
		this.gauge = gauge;
		this.streamOut = outputStream;
	}

	public GaugeRunner(Encode encode, BaseCircularGauge gauge, OutputStream outputStream)
	{
		this.encode = encode;
		this.circularGauge = gauge;
		this.streamOut = outputStream;
	}

	public GaugeRunner(Encode encode, Graph graph, OutputStream outputStream)
	{
		this.encode = encode;
		this.graph = graph;
		this.streamOut = outputStream;
	}

	public GaugeRunner(Encode encode, Cylinder cylinder, OutputStream outputStream)
	{
		this.encode = encode;
		this.cylinder = cylinder;
		this.streamOut = outputStream;
	}

	@Override
	public void run()
	{
		if (encode == Encode.PULSE)
		{
			// The pulse gauge is written as an animated GIF, and this branch records no exception.
			this.gauge.encodeAsSingleLoopAnimatedGif(streamOut);
		}
		else if (encode == Encode.GRAPH)
		{
			try
			{
				// The graph, circular and cylinder modes are all written as PNG, with encoder and
				// I/O failures stored rather than thrown.
				graph.encode(ComponentUtils.getPNGEncoder(), streamOut);
			}
			catch (EncoderException e)
			{
				exception = e;
			}
			catch (IOException e)
			{
				exception = e;
			}
		}
		else if (encode == Encode.CIRCULAR)
		{
			try
			{
				circularGauge.encode(ComponentUtils.getPNGEncoder(), streamOut);
			}
			catch (EncoderException e)
			{
				exception = e;
			}
			catch (IOException e)
			{
				exception = e;
			}
		}
		else if (encode == Encode.CYLINDER)
		{
			try
			{
				cylinder.encode(ComponentUtils.getPNGEncoder(), streamOut);
			}
			catch (EncoderException e)
			{
				exception = e;
			}
			catch (IOException e)
			{
				exception = e;
			}
		}
	}

	public Exception getException()
	{
		return exception;
	}
}
