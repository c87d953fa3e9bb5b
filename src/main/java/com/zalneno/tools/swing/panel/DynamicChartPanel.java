package com.zalneno.tools.swing.panel;

import com.zalneno.tools.timer.TimerEvent;
import com.zalneno.tools.timer.TimerListener;
import com.zalneno.tools.timer.TimerRegistry;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JPanel;

/**
 * Scrolling time chart: each labelled line plots values against the last xWidth ms, redrawn on
 * every timer tick, with a legend header on top.
 */
public class DynamicChartPanel extends JPanel implements TimerListener {
    /* 一个时序点的对象结构，包含时间和值
     * 值为Y轴的坐标值
     */
    private class TimePoint {
        public long x = 0;
        public int y = 0;

        TimePoint(long x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    /* 表示一条曲线的线条类 */
    private class ChartPolygone {
        String label = null;
        Color color = null;
        int lastY = -1; //上一个点的值，-1表示还没有点
        ArrayList points = new ArrayList();

        String getLabel() {
            return this.label;
        }

        Color getColor() {
            return this.color;
        }

        int getLastY() {
            return this.lastY;
        }

        /**
         * Adds a point to the polygone, newest first.
         * @param point the point to add
         */
        void addPoint(TimePoint point) {
            if (this.lastY != -1) { //追加一个保持上一个值的阶梯点
                // Example: with lastY 5, adding (100, 8) leaves (100, 8) then (100, 5) at the
                // front, so the line steps up at t=100 instead of sloping.
                points.add(0, new TimePoint(point.x, lastY));
            }
            lastY = point.y;
            points.add(0, point);

        }

        /**
         * Removes the points which lie before the given time, keeping the
         * newest of them so the line still starts at the left edge.
         * The points are stored with the newest first, so we start at the end.
         * @param timeBefore end position.
         */
        void clearPointsBefore(long timeBefore) {
            // Walks from the oldest point and drops it while the next newer point is also before
            // timeBefore. One point before the window stays, so the line still reaches the left
            // edge. An empty list does nothing.
            for (int i = points.size() - 1; i >= 0; i--) {
                TimePoint p = (TimePoint) points.get(i);
                if (p.x < timeBefore) {
                    if (i > 0) {
                        TimePoint p1 = (TimePoint) points.get(i - 1);
                        if (p1.x < timeBefore) {
                            points.remove(i);
                            continue;
                        }
                    }
                }
                break;
            }

        }

        ArrayList getPoints() {
            // Shallow copy, so removing points from the line does not disturb a caller's
            // iteration.
            return (ArrayList) points.clone();
        }

        ChartPolygone(String label, Color color) {
            this.label = label;
            this.color = color;
        }
    }

    static final BasicStroke thinLine = new BasicStroke(1);

    static final Font font = new Font("Arial", Font.PLAIN, 10);

    static final SimpleDateFormat fmt = new SimpleDateFormat("HH':'mm");

    static final int HEADER_SIZE = 20;

    BufferedImage header = null;
    BufferedImage bi = null;
    long xMin = 0;
    long xWidth = 0;
    long xScale = 0;
    int yMin = 0;
    int yMax = 0;
    int yScale = 0;
    byte timePoint;
    Color bgColor = Color.black; //背景
    Color scaleXColor = Color.green; //x轴刻度颜色
    Color scaleYColor = Color.green; //y轴刻度颜色
    Map polygones = new TreeMap();

    /* 时间窗口 xWidth(以毫秒为单位)
     * Y轴的坐标最大值 yMax
     * Y轴的坐标刻度 yScale
     *
     * @param bgColor Color 背景
     * @param scaleXColor Color x轴刻度颜色
     * @param scaleYColor Color y轴刻度颜色
     * @param xWidth long 时间窗口,以毫秒为单位
     * @param xScale long x轴时间刻度,时间窗口的百分比
     * @param yMax int Y轴的坐标最大值
     * @param yScale int Y轴的坐标刻度,高度的百分比
     */
    public DynamicChartPanel(Color bgColor, Color scaleXColor, Color scaleYColor, long xWidth,
                             long xScale, int yMax, int yScale) {
        this.bgColor = bgColor;
        this.scaleXColor = scaleXColor;
        this.scaleYColor = scaleYColor;
        this.xWidth = xWidth;
        this.xScale = xScale;
        this.yMax = yMax;
        this.yScale = yScale;

        // Both cached images are sized to the panel, so a resize drops them and paint rebuilds
        // them at the new size.
        this.addComponentListener(new ComponentAdapter() {

            public void componentResized(ComponentEvent e) {
                header = null;
                bi = null;
            }
        });
    }

    public void addPolygone(String label, Color color) {
        // Adding an existing label replaces that line and drops its points. TreeMap keeps lines,
        // and the legend, sorted by label.
        polygones.put(label, new ChartPolygone(label, color));
    }

    public void removePolygone(String label) {
        polygones.remove(label);
    }

    /**
     * The label must have been added with addPolygone first; an unknown label throws
     * NullPointerException.
     */
    public void addPolygoneValue(String label, long time, int value) {
        ChartPolygone polygone = (ChartPolygone) polygones.get(label);
        polygone.addPoint(this.new TimePoint(time, value));
        // Drops the header so the legend shows the new last value on the next paint.
        header = null;
    }

    /**
     * The tick value is kept so stop() unregisters with the same value it registered with.
     */
    public void start(byte timePoint) {
        this.timePoint = timePoint;
        TimerRegistry.Singleton().addTimerListener(timePoint, this);
    }

    public void stop() {
        TimerRegistry.Singleton().removeTimerListener(this.timePoint, this);
    }

    /**
     * Implements the TimerListener.performTimeAction() method for this component.
     * Called by the TimerRegistry on each tick; a simple call to repaint()
     * is all we need to do.
     * @param e the TimerEvent describing the system time.
     */
    public void performTimeAction(TimerEvent e) {
        repaint();
    }

    /**
     * Returns a Dimension object which specifies the size the chart panel
     * object; can be changed by changing the return values here.
     * @return A Dimension object describing the preferred viewing screen size for
     * the chart panel.
     */
    public Dimension getPreferredSize() {
        // The extra pixels are the header's, so the chart area is yMax pixels tall, one pixel
        // per value unit.
        return new Dimension(100, yMax + HEADER_SIZE);
    }

    /**
     * Converts a time offset from t0 into pixels. Example: 600000 ms over 600 px is 1000 ms per
     * pixel, so an offset of 60000 ms maps to x=60.
     */
    private int timeToX(long t0, long t1, long t, int screenWidth) {
        long timeWidth = t1 - t0;
        long pixelWidth = timeWidth / screenWidth;
        return (int) (t / pixelWidth);
    }

    private BufferedImage createHeaderImage(Dimension d) {
        BufferedImage b = new BufferedImage(d.width, HEADER_SIZE, BufferedImage.
                TYPE_INT_ARGB);
        Graphics2D img = (Graphics2D) b.getGraphics();
        img.setColor(bgColor);
        img.fillRect(0, 0, b.getWidth(), b.getHeight());
        img.setColor(scaleXColor);
        img.setStroke(thinLine);
        //画边框
        img.drawLine(0, 0, b.getWidth(), 0);
        img.drawLine(0, b.getHeight(), b.getWidth(), b.getHeight());
        img.drawLine(0, 0, 0, b.getHeight());
        img.drawLine(b.getWidth(), 0, b.getWidth(), b.getHeight());
        // Splits the header into equal columns, one per line, in label order.
        if (polygones.size() > 0) {
            int column = b.getWidth() / polygones.size();
            int x = 0;
            //为每条曲线画图例
            for (Iterator iterator = polygones.entrySet().iterator(); iterator.hasNext(); ) {
                ChartPolygone polygone = (ChartPolygone) ( ( ( Map.Entry) iterator.next()).
                        getValue());
                String s = polygone.getLabel() + " (" + polygone.getLastY() + ")";
                Color color = polygone.getColor();
                img.setColor(scaleXColor);
                TextLayout tl = new TextLayout(s, font, img.getFontRenderContext());
                Rectangle2D bound = tl.getBounds();
                // Centres the label in its column, shifted 12 px left to leave room for the 20 px
                // colour sample drawn after it at y=11.
                int posx = x + column / 2 -
                        (int) bound.getWidth() / 2 - 12;
                int posy = 10 + (int) bound.getHeight() / 2;
                tl.draw(img, posx, posy);
                img.setColor(color);
                img.drawLine( (posx + (int) bound.getWidth() + 2), 11,
                             (posx + (int) bound.getWidth() + 22),
                             11);
                x += column;
            }
        }
        img.dispose();
        return b;
    }

    /**
     * The main render method to display the chart. We draw the header with the
     * legend, the time grid with its labels and the value grid, then draw each
     * polygone's points within the current time window, finishing each line
     * at the current time.
     * @param g the current graphics context
     */
    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        //计算chart 坐标
        Dimension d = this.getSize();
        Dimension screenSize = d;
        // d and screenSize are the same object. The header uses only its width, so reducing the
        // height here does not change the header.
        screenSize.height -= HEADER_SIZE;
        if (header == null) {
            header = createHeaderImage(d);
        }
        if (bi == null) {
            bi = new BufferedImage(screenSize.width, screenSize.height, BufferedImage.
                                   TYPE_INT_ARGB);
        }

        //Paint a master double buffering image
        Graphics2D img = (Graphics2D) bi.getGraphics();
        img.setColor(bgColor);
        img.fillRect(0, 0, bi.getWidth(), bi.getHeight());
        img.setColor(scaleXColor);
        img.setStroke(thinLine);

        //先计算x轴上面的坐标线位置,从当前时间向前按刻度画
        long t1 = System.currentTimeMillis();
        long t0 = t1 - xWidth;
        // Tick spacing in ms. The percentage is truncated before the multiply. Example: xWidth
        // 600000 and xScale 10 give 6000 * 10 = 60000 ms.
        long scaleMS = (long) (xWidth / 100.0) * xScale;
        long time = t1;
        // Rounds the current time down to a whole tick, so grid lines fall on fixed clock times
        // such as whole minutes rather than moving with t1.
        time /= scaleMS;
        time *= scaleMS;
        long firstTickms = time - t0;
        int firstTickx = timeToX(t0, t1, firstTickms, screenSize.width);
        // At least one pixel, so a narrow panel's loop still advances.
        int stepx = Math.max(1, timeToX(t0, t1, scaleMS, screenSize.width));

        // Steps left from the newest tick. Stopping at -stepx still draws a label whose line has
        // just left the left edge.
        for (int x = firstTickx; x >= -stepx; x -= stepx) {
            img.drawLine(x, 0, x, bi.getHeight());

            TextLayout tl = new TextLayout(fmt.format(new Date(
                    time)), font, img.getFontRenderContext());
            Rectangle2D bound = tl.getBounds();
            tl.draw(img, x + 2, (bi.getHeight() / 2 + (int) bound.getHeight() + 2));
            time -= scaleMS;
        }

        //y轴的坐标
        // At least one pixel, so a short panel's loop still advances.
        int stepy = Math.max(1, (int) (screenSize.height / 100.0 * yScale));
        for (int y = 0; y < screenSize.height; y += stepy) {
            img.drawLine(0, y, bi.getWidth(), y);
        }

        //计算y轴最大值和最小值的坐标值,先写最大
        TextLayout tl = new TextLayout(String.valueOf(yMax), font,
                                       img.getFontRenderContext());
        Rectangle2D bound = tl.getBounds();
        img.setColor(Color.red);
        tl.draw(img, 2, (int) bound.getHeight() + 2);
        // The maximum is labelled at both top corners. Values are scaled so yMax reaches the top
        // edge.
        tl.draw(img, bi.getWidth() - (int) bound.getWidth() - 2, (int) bound.getHeight() + 2);
        //最小值,不写

        int lastx = timeToX(t0, t1, t1 - t0, screenSize.width);
        // Pixels per value unit. The clamp below pins values above yMax to the top edge.
        double ystep = (double) screenSize.height / yMax;
        for (Iterator iterator = polygones.entrySet().iterator(); iterator.hasNext(); ) {
            ChartPolygone polygon = (ChartPolygone) ( ( ( Map.Entry) iterator.next()).
                    getValue());
            // Points that have scrolled out are dropped before drawing, so a line keeps only what
            // is visible plus one point before the window.
            polygon.clearPointsBefore(t0);
            img.setColor(polygon.getColor());
            ArrayList points = polygon.getPoints();
            int prevx = 0;
            int prevy = 0;
            int last = points.size() - 1;
            for (int i = last; i >= 0; i--) {
                TimePoint point = (TimePoint) points.get(i);
                // The oldest point gives the start of the first segment, so that segment has zero
                // length.
                if (i == last) //算最旧一个点的坐标
                {
                    prevx = timeToX(t0, t1, (point.x - t0), screenSize.width);
                    prevy = screenSize.height - (int) (point.y * ystep);
                }
                int x = timeToX(t0, t1, (point.x - t0), screenSize.width);
                int y = Math.max(0, screenSize.height - (int) (point.y * ystep));
                img.drawLine(prevx, prevy, x, y);
                prevx = x;
                prevy = y;
            }
            //描绘从最新一个点到当前时间的轨迹
            img.drawLine(prevx, prevy, lastx, prevy);
        }
        img.dispose();

        //Double buffer to the screen
        g2.drawImage(header, 0, 0, null);
        // The chart is drawn below the header strip.
        g2.drawImage(bi, 0, HEADER_SIZE, null);
    }
}
