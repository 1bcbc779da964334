package com.example.gnsslevel.Util;

/**
 * EventBus event: the left and right ends of the implement's rear edge, in plane coordinates.
 */
public class BackCoverInfo {
    private vec2 leftPoint;
    private vec2 rightPoint;

    public BackCoverInfo(vec2 leftPoint, vec2 rightPoint) {
        this.leftPoint = leftPoint;
        this.rightPoint = rightPoint;
    }

    public vec2 getLeftPoint() {
        return leftPoint;
    }

    public vec2 getRightPoint() {
        return rightPoint;
    }
}
