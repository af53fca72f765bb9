/*
 * Renders an animated pulse gauge as a GIF. setProperties sets colors, direction and arrow size
 * from the theme, then lets config values override them. updateSpeed maps the value's share of
 * maxValue to one of four Speed rates, which become pixelsPerMove. encodeAsSingleLoopAnimatedGif
 * drives moveAndEncode, which steps the pulse position held in superclass fields (x1, y1,
 * currentPixels, started). While it steps, it adds snapshots to a Gif89Encoder until one loop is
 * captured, then writes and closes the stream. The size overrides pin the cross-axis dimension to
 * the pulse height or width, depending on horizontal.
 */
package com.raldaro.wcf.components.gauge;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.FragmentObjectCache;
import com.raldaro.wcf.core.component.theme.Palette;
import com.raldaro.wcf.core.component.theme.PaletteEntry;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.jclass.legacy.spotlight.gauge.pulse.PulseGauge;
import com.raldaro.wcf.jclass.util.swing.encode.EncoderException;
import com.raldaro.wcf.jclass.util.swing.encode.GIFEncoder;
import com.raldaro.wcf.jclass.util.swing.encode.JCEncodeEvent;
import com.raldaro.wcf.jclass.util.swing.encode.JCEncodeListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;

import net.jmge.gif.Gif89Encoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class BasePulseGauge extends PulseGauge {
    private static final Log LOG = LogFactory.getLog(BasePulseGauge.class);
	/**
	 * Bounds that split value/maxValue into the SLOW, MEDIUM and FAST bands.
	 */
	public static final double ONE_THIRD = 0.333;
	public static final double TWO_THIRDS = 0.667;
    public static final double RATE_STOPPED = 0.0;
	/**
	 * Rates are multiplied by delaySeconds in getPixelsSpeed. For example, MEDIUM 48 with a delay
	 * of 0.05 gives 2.4 pixels per move.
	 */
	public static final double RATE_SLOW = 16.0;
	public static final double RATE_MEDIUM = 48.0;
	public static final double RATE_FAST = 80.0;

	public enum Speed {
        STOPPED(RATE_STOPPED),
        SLOW(RATE_SLOW),
        MEDIUM(RATE_MEDIUM),
        FAST(RATE_FAST);
        double rate;

        Speed(double rate) {
            this.rate = rate;
        }

        public double getRate() {
            return rate;
        }
    };


	/**
	 * Stays null until updateSpeed or setCurrentSpeed runs.
	 */
	protected Speed currentSpeed;

	public static final String BACKGROUND = "backgroundColor";
	public static final String ARROW_COLOR = "arrowColor";

	public static final String MIN_VALUE = "min";
	public static final String DIRECTION = "direction";
	public static final String GAUGE_RIGHT = "right";
	public static final String GAUGE_LEFT = "left";
	public static final String GAUGE_UP = "up";
	public static final String GAUGE_DOWN = "down";

	protected int width;
	protected int height;
	/**
	 * Chooses which dimension setPreferredSize and setSize force to the pulse size: height when
	 * true, width when false.
	 */
	protected boolean horizontal = true;
	protected boolean fade = true;
	/**
	 * Becomes true only when the config supplies arrowColor.
	 */
	protected boolean colorSet = false;

	private static final String FADE_TO_BACKGROUND = "fadeToBackground";

    private static final Color WHITE_OPAQUE = new Color(255,255,255,255);
	

	public BasePulseGauge() {
		super();
		setOpaque(true);
        setValue(0.0);
        setDoubleBuffered(false);
	}

	/**
	 * Order matters here. Theme colors come first and are then overridden by config. Direction is
	 * set before the arrow size because horizontal decides which theme dimension is used. The
	 * no-fade adjustment runs after all colors are known. initPulseImage runs last so it sees the
	 * final sizes and colors, and then the timer is stopped.
	 */
	public void setProperties(ComponentContext context, ConfigDataObject dataObject, Theme theme) throws RuntimeValueException {
        ThemeObject pulseStyle = theme.get("wcf.gauge", "/theme/style[@name=\"pulse\"]");

        Palette gaugePalette = theme.getPalette("/theme/style[@name=\"componentPalette\"]");
	    PaletteEntry gaugePaletteEntry = gaugePalette.getEntry(0);
	    Color colour = gaugePaletteEntry.getColor();
	    setHeadColor(colour);

	    // The portal-contents background takes priority; the pulse style's background-color is
	    // used only when that is null.
	    Color background = theme.get("/theme/public/style[@name=\"portal-contents\"]").getColor("background-color");
	    if (background == null) {
	        background = pulseStyle.getColor("background-color");
	    }
	    setBackground(background);

	    // A null or unrecognized direction leaves the current direction and horizontal unchanged.
	    // The preferred size set here uses the old pulseHeight or pulseWidth, and setPulseHeight
	    // and setPulseWidth below set it again.
	    String dir = dataObject.getEnumValue(DIRECTION);
	    if (dir != null) {
			if (dir.equals(GAUGE_RIGHT)) {
	            setDirection(Directions.RIGHT);
				horizontal = true;
	            setPreferredSize(new Dimension(getWidth(),pulseHeight));
			} else if (dir.equals(GAUGE_LEFT)) {
	            setDirection(Directions.LEFT);
				horizontal = true;
	            setPreferredSize(new Dimension(getWidth(),pulseHeight));
			} else if (dir.equals(GAUGE_UP)) {
	            setDirection(Directions.UP);
				horizontal = false;
	            setPreferredSize(new Dimension(pulseWidth,getHeight()));
			} else if (dir.equals(GAUGE_DOWN)) {
	            setDirection(Directions.DOWN);
				horizontal = false;
	            setPreferredSize(new Dimension(pulseWidth,getHeight()));
			}
		}


		ThemeObject pulseArrowStyle = theme.get("wcf.gauge", "/theme/style[@name=\"pulse-arrow\"]");
		Integer themeWidth = pulseArrowStyle.getInteger("width");
		Integer themeHeight = pulseArrowStyle.getInteger("height");

		// The theme describes a horizontal arrow, so a vertical gauge swaps it. With a theme width
		// of 20 and height of 10, a vertical gauge gets a pulse height of 20 and a width of 10.
		// Positive arrowHeight and arrowWidth config values replace these.
		int ah = horizontal ? themeHeight : themeWidth;
		int ph = PropertyAccessor.getInt(context,dataObject,"arrowHeight");
		if (ph > 0) {
			ah = ph;
		}
		setPulseHeight(ah);
		int aw = horizontal ? themeWidth : themeHeight;
		int pw = PropertyAccessor.getInt(context,dataObject,"arrowWidth");
		if (pw > 0) {
			aw = pw;
		}
		setPulseWidth(aw);

		fade = PropertyAccessor.getBoolean(context,dataObject,FADE_TO_BACKGROUND);

		Color backColor = PropertyAccessor.getBackgroundColor(context,dataObject,BACKGROUND);
		if (backColor != null) {
			setBackground(backColor);
		}
		Color arrowColor = PropertyAccessor.getBackgroundColor(context,dataObject,ARROW_COLOR);
		if (arrowColor != null) {
            setHeadColor(arrowColor);
            colorSet = true;
		}

		// Without fade, the background is derived from the brightened arrow color, so it replaces
		// any configured or theme background.
		if (!fade) {
            setHeadColor(getHeadColor().brighter());
            setBackground(getHeadColor().darker());
        }

		initPulseImage();
        timer.stop();
		}

    public boolean isColorSet() {
        return colorSet;
    }

    /**
     * Calling setPreferredSize again clamps the cross dimension to the new pulse size.
     * setPulseWidth does the same.
     */
    public void setPulseHeight(int pulseHeight) {
        super.setPulseHeight(pulseHeight);
        setPreferredSize(getPreferredSize());
    }

    public void setPulseWidth(int pulseWidth) {
        super.setPulseWidth(pulseWidth);
        setPreferredSize(getPreferredSize());
    }

    /**
     * Keeps only the length along the pulse direction. A horizontal gauge with pulseHeight 12 that
     * is asked for 300x50 gets 300x12; a vertical gauge keeps the height and uses pulseWidth.
     * setSize applies the same rule.
     */
    public void setPreferredSize(Dimension d) {
        if (horizontal) {
            d = new Dimension(d.width,pulseHeight);
        } else {
            d = new Dimension(pulseWidth,d.height);
        }
        super.setPreferredSize(d);
    }

    public void setSize(Dimension d) {
        if (horizontal) {
            d = new Dimension(d.width,pulseHeight);
        } else {
            d = new Dimension(pulseWidth,d.height);
        }
        super.setSize(d);
    }

	@Override
	protected void init() {
	    super.init();
	}

	/**
	 * A value of zero or less is STOPPED. With maxValue 10, a value of 3 gives 0.3 and SLOW, 5
	 * gives 0.5 and MEDIUM, and 10 gives 1.0 and FAST. If maxValue is 0 and the value is positive,
	 * the double division gives Infinity, which falls into FAST.
	 */
	protected void updateSpeed() {
	    double valueFraction=0.0;
		if (value > 0.0) {
			valueFraction = value / maxValue;
		}
		if(valueFraction <= 0.0) {
		    pixelsPerMove = getPixelsSpeed(Speed.STOPPED);
		} else if(valueFraction < ONE_THIRD) {
		    pixelsPerMove = getPixelsSpeed(Speed.SLOW);
		} else if(valueFraction < TWO_THIRDS) {
		    pixelsPerMove = getPixelsSpeed(Speed.MEDIUM);
		} else {
		    pixelsPerMove = getPixelsSpeed(Speed.FAST);
		}
	}

	/**
	 * Has the side effect of recording the speed through setCurrentSpeed before it returns the
	 * per-move distance.
	 */
	private double getPixelsSpeed(Speed newSpeed) {
        setCurrentSpeed(newSpeed);
        return newSpeed.rate * delaySeconds;
    }

    public Speed getCurrentSpeed() {
        return currentSpeed;
    }

    /**
     * Keeps the inherited speed field in step with the enum's rate.
     */
    public void setCurrentSpeed(Speed currentSpeed) {
        this.currentSpeed = currentSpeed;
        this.speed = currentSpeed.rate;
    }

    /**
     * Runs the whole encoding synchronously on the calling thread. It sends the begin event with
     * id 0 and starts a new encoder each time. The stream is closed by finishSingleLoopEncoding,
     * not here.
     */
    public void encodeAsSingleLoopAnimatedGif(@NotNull OutputStream os) {
        fireEncodeBeginEvent(new JCEncodeEvent(0,this));
        outputStream = os;
        encoder = new Gif89Encoder();
        moveAndEncode();
    }

    /**
     * Fractional moves build up in currentPixels. With pixelsPerMove 0.4, the totals are 0.4, then
     * 0.8, then 1.2, so one pixel is moved and 0.2 is carried over. Recording starts the first
     * time the pulse reaches its start position. The next time it reaches the start,
     * finishSingleLoopEncoding writes the GIF and ends the loop. A pixelsPerMove of 0 records one
     * frame and finishes at once.
     */
    protected void moveAndEncode() {
        boolean encoding=true;
        int deltaPixels=0;
        while(encoding) {

            // accumulate offsets not accounted for in the last move (if the pixelsPerMove was a non-whole number)
            currentPixels += pixelsPerMove;
            if(currentPixels>=1) {
                deltaPixels = (int)currentPixels;
                // Once the position passes its limit in the direction of travel, it jumps back to
                // its start value, which is how the pulse loops.
                switch (direction) {
                    case RIGHT:
                        x1 += deltaPixels;
                        if (x1 > x1Limit)
                            x1 = x1Start;
                        break;
                    case LEFT:
                        x1 -= deltaPixels;
                        if (x1 < x1Limit)
                            x1 = x1Start;
                        break;
                    case UP:
                        y1 -= deltaPixels;
                        if (y1 < y1Limit)
                            y1 = y1Start;
                        break;
                    case DOWN:
                        y1 += deltaPixels;
                        if (y1 > y1Limit)
                            y1 = y1Start;
                        break;
                }

                // deduct the amount we have just moved from current pixels, if the movement speed includes fractional pixel offsets,
                // this will account for the left-over deltaPixels from the previous move.
                currentPixels -= (double) deltaPixels;

                invalidate();
                repaint();
                if(isAtStart()) {
                    if(started)
                        encoding = finishSingleLoopEncoding(encoding);
                    started=true;
                }
                if(started) {
                    addFrame();

                }
            } else if (pixelsPerMove==0) {
                addFrame();
                encoding=finishSingleLoopEncoding(encoding);
            }
        }
    }

    /**
     * If adding the snapshot directly throws IOException, the frame is encoded to GIF bytes with
     * GIFEncoder and reloaded through ImageIcon as a second try. If that also fails, the failure
     * is logged and the frame is left out.
     */
    private void addFrame() {
        try {
            encoder.addFrame(serverSnapshot());
        } catch (IOException e1) {
            Image image = serverSnapshot();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                new GIFEncoder().saveImage(image,baos);
                encoder.addFrame(new ImageIcon(baos.toByteArray()).getImage());
            } catch (IOException e) {
                LOG.warn("Error adding frame to GIF",e1);
            } catch (EncoderException e) {
                LOG.warn("Error encoding frame",e);
            }
        }
    }

    /**
     * Returns false when encoding ends. On an IOException, encoding also ends, the stream is
     * closed and started is cleared.
     */
    private boolean finishSingleLoopEncoding(boolean encoding) {
        // final frame captured, stop encoding
        encoder.setLoopCount(0);
        // Uses loop count 0 on the Gif89Encoder before the frames are written out.
        try {
            encoder.encode(outputStream);
            outputStream.close();
            // The end event has id 1 and fires only after a successful encode and close.
            fireEncodeEndEvent(new JCEncodeEvent(1,this));
            encoding = false;
            timer.stop();
        } catch (IOException e1) {
            LOG.warn("Error encoding GIF",e1);
            encoding = false;
            try {
                outputStream.close();
            } catch (IOException e2) {
                LOG.warn("Error closing GIF stream",e2);
            }
        }
        started=false;
        return encoding;
    }

	/**
	 * Encodes the full GIF into memory, then stores the bytes in the cache under fragmentCacheId
	 * with the image/gif type.
	 */
	public void renderToHTML(@NotNull FragmentObjectCache fragmentObjectCache,@NotNull String fragmentCacheId) throws IOException {
        ByteArrayOutputStream gaugeOut = new ByteArrayOutputStream();
        encode(gaugeOut);
        fragmentObjectCache.store(fragmentCacheId,gaugeOut.toByteArray(),"image/gif");
    }

    /**
     * flush and close have no effect on a ByteArrayOutputStream, and its bytes stay readable after
     * close.
     */
    public void encode(@NotNull ByteArrayOutputStream out) throws IOException {
        encodeAsSingleLoopAnimatedGif(out);
        try {
            out.flush();
            out.close();
        } catch (IOException ioe) {
            LOG.error("failed to encode gauge",ioe);
        }
    }


	public boolean isHorizontal() {
		return horizontal;
		}

    public boolean isFade() {
        return fade;
    	}

	/**
	 * A manual demo. It shows the gauge in a window with a button that sets a random value of 2, 5
	 * or 10. It then encodes to pla.gif in the working directory on the main thread, and the
	 * encode-end listener exits the JVM.
	 */
	public static void main(String[] args) {
        final BasePulseGauge pg = new BasePulseGauge();
        pg.setPreferredSize(new Dimension(300,50));
        pg.setValue(0.0);
        pg.setBackground(Color.black);
        pg.addEncodeListener(new JCEncodeListener() {
			public void encodeBegin(JCEncodeEvent ev) {}
			public void encodeEnd(JCEncodeEvent ev) {
                System.exit(0);
			}
		});
        JFrame jf = new JFrame();
        jf.getContentPane().setLayout(new BorderLayout());
        jf.getContentPane().add(pg, BorderLayout.CENTER);
        JButton jb = new JButton("new Value");
        jb.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Random r = new Random();
                int i = r.nextInt(3);
                double val;
                if(i==0)
                    val = 2.0 ;
                else if(i==1)
                    val = 5.0 ;
                else
                    val = 10.0 ;
                pg.setValue(val);
			}
		});
        jf.getContentPane().add(jb, BorderLayout.SOUTH);
        jf.pack();
        jf.setVisible(true);
        jf.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
                System.exit(0);
			}
		});
        try {
            pg.encodeAsSingleLoopAnimatedGif(new FileOutputStream(new File("pla.gif")));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the arrow and the background to the same opaque white, then rebuilds the pulse image
     * with those colors.
     */
    public void setTransparent() {
        setHeadColor(WHITE_OPAQUE);
        setBackground(WHITE_OPAQUE);
        initPulseImage();
    }
}
