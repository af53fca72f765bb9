/*
 * Sets up and configures a server-side circular gauge. The constructor prepares the needle, the
 * scale and the tick labels. setProperties then reads a config object to choose a full-circle or
 * top-half shape and an offset angle, which configureScale turns into the scale's start and stop
 * angles. It also applies fill styles to the scale, center and needle through getFillStyle.
 * updateValueLabel places one reused text label inside gaugeArea, at a spot that depends on the
 * gauge type last set by setProperties.
 */
package com.raldaro.wcf.components.gauge;

import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.jclass.legacy.gauge.GaugeConstraint;
import com.raldaro.wcf.jclass.legacy.gauge.JCAbstractScale;
import com.raldaro.wcf.jclass.legacy.gauge.JCCircularGauge;
import com.raldaro.wcf.jclass.legacy.gauge.JCCircularNeedle;
import com.raldaro.wcf.jclass.legacy.gauge.JCCircularScale;
import com.raldaro.wcf.jclass.legacy.gauge.JCCircularTick;
import com.raldaro.wcf.jclass.legacy.gauge.JCIndicatorStyle;
import com.raldaro.wcf.jclass.legacy.gauge.JCLabelGenerator;
import com.raldaro.wcf.jclass.legacy.gauge.JCTick;
import com.raldaro.wcf.jclass.legacy.gauge.RadialConstraint;
import com.raldaro.wcf.jclass.legacy.sgauge.JCServerCircularGauge;
import com.raldaro.wcf.jclass.util.JCNumberUtil;
import com.raldaro.wcf.jclass.util.label.JCLabel;
import com.raldaro.wcf.jclass.util.style.JCFillStyle;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseCircularGauge extends JCServerCircularGauge {
    private static final Log LOG = LogFactory.getLog(BaseCircularGauge.class);
    protected static final String OFFSET_ANGLE = "offsetAngle";
    protected static final String SHAPE = "shape";
    protected static final String SHAPE_FULL_CIRCLE = "fullCircle";
    protected static final String SHAPE_TOP_HALF = "topHalf";
    private static final int WHOLE_START_ANGLE = 315;
    private static final int WHOLE_STOP_ANGLE = 225;
    private static final int HALF_START_ANGLE = 360;
    private static final int HALF_STOP_ANGLE = 180;
    private JLabel valueLabel;

    public BaseCircularGauge() {
		setOpaque(true);
        setAntiAliasing(1);
		JCCircularNeedle needle = (JCCircularNeedle)getNeedle(0);
		needle.setNeedleStyle(JCIndicatorStyle.TRIANGLE);
		needle.setNeedleWidth(6.0);
		needle.setOuterExtent(0.60);
		// A scale is created only when the superclass has not supplied one, so the casts in
		// configureScale and setProperties find a circular scale.
		JCCircularScale localScale = (JCCircularScale)getScale();
		if (localScale == null) {
			localScale = new JCCircularScale(this);
			setScale(localScale);
		}
		JCCircularTick tick = (JCCircularTick)getTick(0);
        tick.setPrecision(0);
        tick.setPrecisionUseDefault(true);
        tick.setAutomatic(true);
		tick.setLabelExtent(0.70);
		// Each tick label takes the tick's precision and reads the gauge foreground at the moment
		// the label is made, so later foreground changes reach labels made afterwards.
		tick.setLabelGenerator(new JCLabelGenerator() {
            @Override
            public JComponent makeLabel(JCTick t, double v, GaugeConstraint c) {
                String s = JCNumberUtil.format(v,t.getPrecision());
                JLabel label = new JCLabel(s);
                label.setForeground(getForeground());
                label.setFont(new java.awt.Font("Helvetica",Font.BOLD, 9));
                return label;
            }

        });

    }

    /**
     * Shifts the base angles by offset, moving start up and stop down, with one 360-degree wrap
     * each. For whole with offset 60, start is 315+60=375, which wraps to 15, and stop is
     * 225-60=165. For half with offset 0, start stays 360 because only values above 360 wrap, and
     * stop is 180. The direction is always set to BACKWARD first.
     */
    protected void configureScale(boolean whole, int offset) {
        JCCircularScale localScale = (JCCircularScale)getScale();
        localScale.setDirection(JCAbstractScale.Direction.BACKWARD);

        if (whole) {
            int start = WHOLE_START_ANGLE+offset;
            if (start > 360) {
                start -= 360;
            }
            localScale.setStartAngle(start);
            int stop = WHOLE_STOP_ANGLE-offset;
            if (stop < 0) {
                stop += 360;
            }
            localScale.setStopAngle(stop);
        } else {
            int start = HALF_START_ANGLE+offset;
            if (start > 360) {
                start -= 360;
            }
            localScale.setStartAngle(start);
            int stop = HALF_STOP_ANGLE-offset;
            if (stop < 0) {
                stop += 360;
            }
            localScale.setStopAngle(stop);
        }

        localScale.setPaintCompleteBackground(true);
        localScale.setOpaque(true);
    }
    
	public void setProperties(ConfigDataObject dataObject) {
	    boolean circle = true;

	    // The type is reset on every call, so an earlier top-half setting does not persist when
	    // the shape is absent or different.
	    setGaugeType(JCCircularGauge.GaugeType.FULL_CIRCLE);

	    String shape = SHAPE_FULL_CIRCLE;
	    if (dataObject.isSet(SHAPE)) {
	        ConfigDataObject cdo = dataObject.getDataObject(SHAPE);
	        if (cdo.isSet("value")) {
                shape = cdo.getString("value");
            }
	        // Any shape string other than topHalf, unknown values included, keeps the full circle.
	        if (shape.equals(SHAPE_TOP_HALF)) {
	            circle = false;
	            setGaugeType(JCCircularGauge.GaugeType.TOP_HALF_CIRCLE);
	        }
	    }

	    int offset = 0;
	    if (dataObject.isSet(OFFSET_ANGLE)) {
	        offset = dataObject.getInt(OFFSET_ANGLE);
	    }

	    configureScale(circle,offset);

		if (dataObject.isSet("style")) {
		    ConfigDataObject style = dataObject.getDataObject("style");
		    // Each element falls back to its own current color when the style gives none, for
		    // example the needle's color for needleStyle.
		    getCircularScale().setFillStyle(getFillStyle(style,getCircularScale().getBackground()));
		}
		if (dataObject.isSet("centerStyle")) {
		    ConfigDataObject style = dataObject.getDataObject("centerStyle");
		    getCenter().setFillStyle(getFillStyle(style,getCenter().getBackground()));
		}
		if (dataObject.isSet("needleStyle")) {
		    ConfigDataObject style = dataObject.getDataObject("needleStyle");
		    getNeedle(0).setFillStyle(getFillStyle(style,getNeedle(0).getColor()));
		}
	}

	/**
	 * pattern starts at 1 and is used when fillPattern is absent or its name maps to a negative
	 * number. Pattern 14 adds a gradient from a lighter shade to the color. Color.brighter barely
	 * lifts pure black, so the Color.black constant gets darkGray as its lighter end instead.
	 */
	protected JCFillStyle getFillStyle(ConfigDataObject style, Color defaultC) {
	    int pattern = 1;
	    Color color;
	    if (style.isSet("color")) {
	        color = (Color)style.get("color");
	    } else {
	        color = defaultC;
	    }

	    if (style.isSet("fillPattern")) {
	        ConfigDataObject fill = (ConfigDataObject)style.get("fillPattern");
	        if (fill.isSet("value")) {
                pattern = CircularGaugeComponent.getFillPattern(fill.getString("value"));
            }
	        if (pattern < 0) {
	            pattern = 1;
            }
	    }
	    JCFillStyle localeFillStyle = new JCFillStyle(color,pattern);
	    // gradient fill pattern
	    if (pattern == 14) {
	        localeFillStyle.setGradientPaint(color == Color.black ? Color.darkGray : color.brighter(),color,1);
        }
	    return localeFillStyle;
	}


	/**
	 * The label is made once and then only its text changes. It is removed before being re-added
	 * so gaugeArea never holds it twice. A full circle places it at radial fraction .8 and angle
	 * 270; any other type uses .4 and 90.
	 */
	public void updateValueLabel(String displayString) {
	    if (valueLabel == null) {
	        valueLabel = new JCLabel(displayString);
	        valueLabel.setOpaque(false);
	        valueLabel.setForeground(getForeground());
	    } else {
	        valueLabel.setText(displayString);
	    }
	    valueLabel.doLayout();
	    gaugeArea.remove(valueLabel);
	    if (gaugeType == JCCircularGauge.GaugeType.FULL_CIRCLE) {
	        gaugeArea.add(valueLabel, new RadialConstraint(this, .8, 270), 1);
	    } else {
	        gaugeArea.add(valueLabel, new RadialConstraint(this, .4, 90), 1);
	    }
	}

	@Override
    protected void init() {
	    super.init();
	}
}
