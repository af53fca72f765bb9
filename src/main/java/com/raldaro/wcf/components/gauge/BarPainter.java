/*
 * Declares what a bar painter supplies: a scale factor and scaled value computed from a range,
 * painting of one bar in given colours, and output of a bar gauge's board lines.
 */
package com.raldaro.wcf.components.gauge;

import com.raldaro.wcf.core.component.RenderContext;

import java.awt.Color;
import java.awt.Graphics;
import java.io.IOException;

public interface BarPainter {
    double scaleFactor(double min, double max);

    double scale(double min, double max, double scaleFactor);

    void paintBar(Graphics g, int x, int baseline, int width, Color foreground, Color background,
                  Color border);

    void renderBoardLines(RenderContext renderContext, BarGauge barGauge) throws IOException;
}
