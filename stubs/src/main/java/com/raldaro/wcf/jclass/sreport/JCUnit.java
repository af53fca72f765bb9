// Stand-in for the report renderer library (com.raldaro.wcf.jclass, an outside renderer no registry
// serves): a unit of length for page layout, with the measure, point, dimension and margins built
// on it. Only the members the project calls.
package com.raldaro.wcf.jclass.sreport;

public class JCUnit {

    public static final JCUnit POINTS = new JCUnit(1.0);
    public static final JCUnit INCHES = new JCUnit(72.0);
    public static final JCUnit CM = new JCUnit(72.0 / 2.54);
    public static final JCUnit INTERNAL = new JCUnit(1.0 / 1000.0);

    private final double points;

    private JCUnit(double points) {
        this.points = points;
    }

    public static double getAsPoints(JCUnit units, double distance) {
        return distance * units.points;
    }

    static double convert(double distance, JCUnit from, JCUnit to) {
        return distance * from.points / to.points;
    }

    /** A length in some unit. */
    public static class Measure implements Cloneable {
        public JCUnit units;
        public double distance;

        public Measure() {
            this(POINTS, 0.0);
        }

        public Measure(JCUnit units) {
            this(units, 0.0);
        }

        public Measure(double distance) {
            this(INCHES, distance);
        }

        public Measure(JCUnit units, double distance) {
            this.units = units;
            this.distance = distance;
        }

        public Measure(Measure other) {
            this(other.units, other.distance);
        }

        public double getAs(JCUnit target) {
            return convert(distance, units, target);
        }

        private double of(Measure other) {
            return other.getAs(units);
        }

        /** Called after each change made through a method; a point's coordinate writes itself back. */
        protected void changed() {
        }

        public void assign(Measure other) {
            distance = of(other);
            changed();
        }

        public void add(Measure other) {
            distance += of(other);
            changed();
        }

        public void subtract(Measure other) {
            distance -= of(other);
            changed();
        }

        public void multiply(double factor) {
            distance *= factor;
            changed();
        }

        public void divide(double divisor) {
            distance /= divisor;
            changed();
        }

        public boolean greaterThan(Measure other) {
            return distance > of(other);
        }

        public boolean lessThan(Measure other) {
            return distance < of(other);
        }

        public boolean isZero() {
            return distance == 0.0;
        }

        public boolean isNegative() {
            return distance < 0.0;
        }

        @Override
        public Object clone() {
            return new Measure(units, distance);
        }

        @Override
        public String toString() {
            return getAs(POINTS) + "pt";
        }
    }

    /** A position; the measures from getX and getY move the point when they change. */
    public static class Point implements Cloneable {
        public JCUnit units;
        public double x;
        public double y;

        public Point() {
            this(POINTS, 0.0, 0.0);
        }

        public Point(JCUnit units) {
            this(units, 0.0, 0.0);
        }

        public Point(double x, double y) {
            this(INCHES, x, y);
        }

        public Point(JCUnit units, double x, double y) {
            this.units = units;
            this.x = x;
            this.y = y;
        }

        public Measure getX() {
            return new Measure(units, x) {
                @Override
                protected void changed() {
                    x = getAs(Point.this.units);
                }
            };
        }

        public Measure getY() {
            return new Measure(units, y) {
                @Override
                protected void changed() {
                    y = getAs(Point.this.units);
                }
            };
        }

        public void setX(Measure m) {
            x = m.getAs(units);
        }

        public void setY(Measure m) {
            y = m.getAs(units);
        }

        double xPoints() {
            return getAsPoints(units, x);
        }

        double yPoints() {
            return getAsPoints(units, y);
        }

        @Override
        public Object clone() {
            return new Point(units, x, y);
        }
    }

    /** A width and a height. */
    public static class Dimension implements Cloneable {
        public JCUnit units;
        public double width;
        public double height;

        public Dimension() {
            this(POINTS, 0.0, 0.0);
        }

        public Dimension(JCUnit units) {
            this(units, 0.0, 0.0);
        }

        public Dimension(double width, double height) {
            this(INCHES, width, height);
        }

        public Dimension(JCUnit units, double width, double height) {
            this.units = units;
            this.width = width;
            this.height = height;
        }

        public Measure getWidth() {
            return new Measure(units, width);
        }

        public Measure getHeight() {
            return new Measure(units, height);
        }

        public void setWidth(Measure m) {
            width = m.getAs(units);
        }

        public void setHeight(Measure m) {
            height = m.getAs(units);
        }

        double widthPoints() {
            return getAsPoints(units, width);
        }

        double heightPoints() {
            return getAsPoints(units, height);
        }

        @Override
        public Object clone() {
            return new Dimension(units, width, height);
        }
    }

    /** Space kept free inside the four edges of a page or frame. */
    public static class Margins implements Cloneable {
        public JCUnit units;
        public double top;
        public double left;
        public double bottom;
        public double right;

        public Margins() {
            this(POINTS);
        }

        public Margins(JCUnit units) {
            this(units, 0.0, 0.0, 0.0, 0.0);
        }

        public Margins(JCUnit units, double top, double left, double bottom, double right) {
            this.units = units;
            this.top = top;
            this.left = left;
            this.bottom = bottom;
            this.right = right;
        }

        public Measure getTop() {
            return new Measure(units, top);
        }

        public Measure getLeft() {
            return new Measure(units, left);
        }

        public Measure getBottom() {
            return new Measure(units, bottom);
        }

        public Measure getRight() {
            return new Measure(units, right);
        }

        public void setTop(Measure m) {
            top = m.getAs(units);
        }

        public void setLeft(Measure m) {
            left = m.getAs(units);
        }

        public void setBottom(Measure m) {
            bottom = m.getAs(units);
        }

        public void setRight(Measure m) {
            right = m.getAs(units);
        }

        @Override
        public Object clone() {
            return new Margins(units, top, left, bottom, right);
        }
    }
}
