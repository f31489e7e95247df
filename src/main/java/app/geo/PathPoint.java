package app.geo;

import sensors.GeoPoint;

/**
 * A point found on a path: position, distance along the path and the values interpolated there.
 * Speed, bearing and elevation each have a flag that says whether the value holds; isValid says
 * whether the time holds.
 */
public class PathPoint {
    private final GeoPoint point = new GeoPoint();
    private long timestamp;
    private boolean valid;
    private double distance;
    private double heading;
    private double speed;
    private boolean speedValid;
    private float bearing;
    private boolean bearingValid;
    private double elevation;
    private boolean elevationValid;
    private double acceleration;

    public GeoPoint getPoint() { return point; }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public long getTime() { return timestamp; }

    public boolean isValid() { return valid; }
    public void setValid(boolean valid) { this.valid = valid; }
    public void setTimeValid(boolean valid) { this.valid = valid; }

    public double getDistance() { return distance; }
    public void setDistance(double distance) { this.distance = distance; }

    /** Heading of the path at this point, degrees counterclockwise from the x axis. */
    public double getHeading() { return heading; }

    public double getSpeed() { return speed; }
    public void setSpeed(double speed) { this.speed = speed; }
    public boolean isSpeedValid() { return speedValid; }
    public void setSpeedValid(boolean valid) { this.speedValid = valid; }

    public float getBearing() { return bearing; }
    public void setBearing(float bearing) { this.bearing = bearing; }
    public boolean isBearingValid() { return bearingValid; }
    public void setBearingValid(boolean valid) { this.bearingValid = valid; }

    public double getElevation() { return elevation; }
    public void setElevation(double elevation) { this.elevation = elevation; }
    public boolean hasElevation() { return elevationValid; }
    public void setElevationValid(boolean valid) { this.elevationValid = valid; }

    public double getAcceleration() { return acceleration; }
    public void setAcceleration(double acceleration) { this.acceleration = acceleration; }

    /** Sets the position (x is longitude, y latitude) and the heading in degrees. */
    public void setPosition(double x, double y, double heading) {
        point.setLatLon(y, x);
        this.heading = heading;
    }
}
