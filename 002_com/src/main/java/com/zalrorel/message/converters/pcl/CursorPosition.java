package com.zalrorel.message.converters.pcl;

/**
 * One cursor position; clones are shallow and share the printer state.
 */
public class CursorPosition implements Cloneable {
    PclPrinterState state;
    float x;
    float y;

    public CursorPosition(PclPrinterState state) {
        this.state = state;
    }

    @Override
    protected Object clone() {
        try {
            // Copies x and y; the state reference is shared, not copied.
            return super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new RuntimeException("Falure cloning");
        }
    }

    public void setX(String xParam) {
        // An empty parameter sets 0 directly, skipping the clamp in moveX.
        if (xParam.length() == 0)
            x = 0;
        else {
            // A leading sign makes the move relative; an unsigned value is absolute.
            boolean moveType = xParam.charAt(0) != '+' && xParam.charAt(0) != '-';
            try {
                float deciPoints = Float.parseFloat(xParam);
                // Example: "+2" at point size 10 moves right by 2 * 600 = 1200 from the current x.
                moveX(deciPoints * (state.pointSize * 60f), moveType);
            }
            catch (Exception e) {
                // Malformed values are ignored
            }
        }
    }

    public void setXSteps(String xParam) {
        if (xParam.length() == 0)
            x = 0;
        else {
            // A leading sign makes the move relative; an unsigned value is absolute.
            boolean moveType = xParam.charAt(0) != '+' && xParam.charAt(0) != '-';
            try {
                float steps = Float.parseFloat(xParam);
                // Example: 5 steps at resolution 300 move 5 * 24 = 120.
                moveX(steps * (7200f / state.resolution), moveType);
            }
            catch (Exception e) {
                // Malformed values are ignored
            }
        }
    }

    public void setXDecimeters(String xParam) {
        if (xParam.length() == 0)
            x = 0;
        else {
            // A leading sign makes the move relative; an unsigned value is absolute.
            boolean moveType = xParam.charAt(0) != '+' && xParam.charAt(0) != '-';
            try {
                float decimeters = Float.parseFloat(xParam);
                // Example: "3" sets x to 30, clamped.
                moveX(decimeters * 10f, moveType);
            }
            catch (Exception e) {
                // Malformed values are ignored
            }
        }
    }

    /**
     * Keeps x within 0..getMaxX(). A relative move is added to x first, so the clamp applies to
     * the result.
     */
    private void moveX(float d, boolean absolute) {
        if (!absolute)
            d = d + x;
        if (d < 0) // Clamp to the printable width
            d = 0;
        else if (d > state.layout.getMaxX())
            d = state.layout.getMaxX();
        x = d;
    }

    public void setY(String yParam) {
        if (yParam.length() == 0)
            y = 0;
        else {
            // A leading sign makes the move relative; an unsigned value is absolute.
            boolean moveType = yParam.charAt(0) != '+' && yParam.charAt(0) != '-';
            try {
                float yedrot = Float.parseFloat(yParam);
                // Example: "1" at pitch 8 gives 1200.
                moveY(yedrot * state.pitch * 150f, moveType);
            }
            catch (Exception e) {
                // Malformed values are ignored
            }
        }
    }

    public void setYDecimeters(String yParam) {
        if (yParam.length() == 0)
            y = 0;
        else {
            // A leading sign makes the move relative; an unsigned value is absolute.
            boolean moveType = yParam.charAt(0) != '+' && yParam.charAt(0) != '-';
            try {
                float decs = Float.parseFloat(yParam);
                moveY(decs * 10f, moveType);
            }
            catch (Exception e) {
                // Malformed values are ignored
            }
        }
    }

    public void setYSteps(String yParam) {
        if (yParam.length() == 0)
            y = 0;
        else {
            // A leading sign makes the move relative; an unsigned value is absolute.
            boolean moveType = yParam.charAt(0) != '+' && yParam.charAt(0) != '-';
            try {
                float steps = Float.parseFloat(yParam);
                moveY(steps * (7200f / state.resolution), moveType);
            }
            catch (Exception e) {
                // Malformed values are ignored
            }
        }
    }

    private void moveY(float yedrot, boolean absolute) {
        if (!absolute)
            yedrot = yedrot + y;
        // Unlike x, y may go negative as far as the top margin, which allows positions inside that
        // margin.
        if (yedrot < -state.layout.getTopMargin())  {
            yedrot = -state.layout.getTopMargin();
        }
        else if (yedrot > state.layout.getMaxY())
            yedrot = state.layout.getMaxY();

        y = yedrot;
    }
}
