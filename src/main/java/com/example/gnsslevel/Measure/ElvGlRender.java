/*
 * Draws a tilted top-down map around a vehicle whose position, heading and geometry are set from
 * outside through public fields. onSurfaceChanged sets a 30-degree perspective projection. Each
 * onDrawFrame clears the screen, puts the eye on the Z axis, tilts the scene and shifts the world
 * so the vehicle sits near the origin, then draws only the two coverage layers, each behind its
 * own flag. Every draw method builds a flat list of x,y,z floats, turns it into a buffer with
 * BufferUtil and draws temp.size()/3 vertices.
 */
package com.example.gnsslevel.Measure;

import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.util.SparseArray;

import com.example.gnsslevel.Util.BufferUtil;
import com.example.gnsslevel.Util.LogUtil;
import com.example.gnsslevel.Util.vec2;
import com.example.gnsslevel.Util.vec3;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ElvGlRender implements GLSurfaceView.Renderer {

    /**
     * Each inner list is one triangle strip of easting/northing points, drawn by DrawCoverge when
     * gDrawCoverage is set.
     */
    public List<List<vec2>> gCoverage = new ArrayList<>();


    public List<vec2> triangleList = new ArrayList<>();

    public vec2 refPoint1 = new vec2(0.2, 0.2);
    public vec2 refPoint2 = new vec2(0.3, 0.3);

    /**
     * Width divided by height, set in onSurfaceChanged and used as the perspective aspect ratio.
     */
    private float gRatio;

    /**
     * Full tool width: DrawVehicle draws half of it on each side of the vehicle and picks the
     * wider arrow when it is 5 or more.
     */
    public float gToolWidth;

    /**
     * Vehicle position in world units; onDrawFrame translates the world by their negatives so the
     * vehicle ends up near the view centre.
     */
    public double gRealX;
    public double gRealY;
    /**
     * Heading in degrees, turned into radians for the view offset and used by DrawVehicle to
     * rotate about Z.
     */
    public float gBearing;
    public boolean gDrawCoverage;
    public boolean gAClicked;
    public boolean gBClicked;
    public boolean gFirstTimeDrawABLine;
    public vec2 refABLineP1 = new vec2(0.0, 0.0);
    public vec2 refABLineP2 = new vec2(0.0, 1.0);
    public vec2  currentABLineP1 = new vec2(0.0, 0.0);
    public vec2  currentABLineP2 = new vec2(0.0, 0.0);
    public vec2 currentABLeftLineP1 = new vec2(0.0, 0.0);
    public vec2  currentABLeftLineP2 = new vec2(0.0, 0.0);
    public vec2 currentABLeftLine1P1 = new vec2(0.0, 0.0);
    public vec2  currentABLeftLine1P2 = new vec2(0.0, 0.0);
    public vec2 currentABLeftLine2P1 = new vec2(0.0, 0.0);
    public vec2  currentABLeftLine2P2 = new vec2(0.0, 0.0);

    public vec2 currentABRightLineP1 = new vec2(0.0, 0.0);
    public vec2  currentABRightLineP2 = new vec2(0.0, 0.0);
    public vec2 currentABRightLine1P1 = new vec2(0.0, 0.0);
    public vec2  currentABRightLine1P2 = new vec2(0.0, 0.0);
    public vec2 currentABRightLine2P1 = new vec2(0.0, 0.0);
    public vec2  currentABRightLine2P2 = new vec2(0.0, 0.0);


    public boolean gStartNavi;
    public float gGuidanceAngle;

    public boolean gShouldRotateMap;

    public SparseArray<List<vec2>> gCurCover = new SparseArray<>();
    /**
     * In each entry, DrawHeightCoverge reads only the first key/value pair: the key picks the
     * colour and the value is the strip.
     */
    public List<SparseArray<List<vec2>>> gTotalCover = new ArrayList<>();
    public boolean gDrawHeightCoverage;
    /**
     * Null entries are skipped and the rest is drawn as an open line strip at z 0.1.
     */
    public List<vec3> boundaryList = new ArrayList<>();

    /**
     * Eye distance along Z; a larger value zooms out, and geometry farther than 550 from the eye
     * is clipped by the projection.
     */
    public float gEyePosZ = 75;
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glClearColor(0.5f, 0.5f, 0.5f, 1f);

        // Enabled once here, because every draw method feeds its vertices through glVertexPointer.
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);

        gRatio = (float) width / height;
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // 30-degree vertical field of view, near plane 0.1 and far plane 550.
        GLU.gluPerspective(gl, 30F, gRatio, 0.1F, 550F);
    }

    @Override
    public void onDrawFrame(GL10 gl) {

        // Clears the screen.
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

        gl.glMatrixMode(GL10.GL_MODELVIEW);

        gl.glLoadIdentity();

        float radBearing = gBearing * (float) (Math.PI / 180);
        // Moves the vehicle position to the origin, plus a fixed shift along the bearing; at
        // bearing 0 that is worldX = -gRealX and worldY = -gRealY - 1.6071674.
        float worldX = (float) (-gRealX + Math.sin(radBearing) * (-1.6071674f));
        float worldY = (float) (-gRealY + Math.cos(radBearing) * (-1.6071674f));
        // Eye at (0,0,gEyePosZ) looking at the origin with Y up.
        GLU.gluLookAt(gl, 0, 0, gEyePosZ, 0, 0, 0, 0, 1, 0);


        // The tilt comes before the translate in code, so the world is first shifted in map
        // coordinates and then the whole scene is tipped back by 70 degrees.
        gl.glRotatef(-70f, 1f, 0f, 0f);

        gl.glTranslatef(worldX, worldY, 0f);
        // Only the coverage layers are drawn each frame; the other draw methods are not called
        // here.
        if (gDrawCoverage)
            DrawCoverge(gl);
        if (gDrawHeightCoverage)
            DrawHeightCoverge(gl);
    }

    /**
     * Lines every 15 units over a 2000 by 2000 square centred on the vehicle, at z 0.1 so they sit
     * just above the coverage. Starting at gRealX-1000 and stopping below gRealX+1000 gives 134
     * lines each way, so 536 vertices.
     */
    private void drawGrid(GL10 gl) {
        gl.glEnable(GL10.GL_BLEND);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        // Additive blending: each line adds its faded grey to whatever is below it.
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
        gl.glColor4f(0.6f, 0.6f, 0.6f, 0.2f);
        gl.glLineWidth(1f);
        List<Float> temp = new ArrayList<>();
        float moveDis = 15f;
        float yStart = (float) gRealY + 1000f;
        float yEnd = (float) gRealY - 1000f;
        float xStart = (float) gRealX + 1000f;
        float xEnd = (float) gRealX - 1000f;
        for (float x = (float) gRealX - 1000f; x < xStart; x += moveDis) {
            temp.add(x);
            temp.add(yStart);
            temp.add(0.1f);
            temp.add(x);
            temp.add(yEnd);
            temp.add(0.1f);
        }
        for (float y = (float) gRealY - 1000f; y < yStart; y += moveDis) {
            temp.add(xStart);
            temp.add(y);
            temp.add(0.1f);
            temp.add(xEnd);
            temp.add(y);
            temp.add(0.1f);
        }

        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, BufferUtil.list2ByteBuffer(temp));
        gl.glDrawArrays(GL10.GL_LINES, 0, temp.size() / 3);
    }

    /**
     * The vehicle arrow and tool bar are drawn in the vehicle's own frame. The translate and
     * rotate change the current matrix with no push or pop, so anything drawn after this in the
     * same frame inherits that frame.
     */
    public void DrawVehicle(GL10 gl) {
        gl.glDisable(GL10.GL_BLEND);
        gl.glColor4f(1f, 0.1f, 0.1f, 1f);
        gl.glLineWidth(1f);
        gl.glTranslatef((float) gRealX, (float) gRealY, 0);
        gl.glRotatef(-gBearing, 0, 0, 1);
        //绘制车辆
        List<Float> temp = new ArrayList<>();

        // Arrow tip at y 4.5 with its base at y 1.5, half-width 0.5 for tools narrower than 5 and
        // 1.5 otherwise.
        if (gToolWidth < 5) {
            temp.add(0f);
            temp.add(4.5f);
            temp.add(0f);
            temp.add(-0.5f);
            temp.add(1.5f);
            temp.add(0f);
            temp.add(0.5f);
            temp.add(1.5f);
            temp.add(0f);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, BufferUtil.list2ByteBuffer(temp));
            gl.glDrawArrays(GL10.GL_TRIANGLES, 0, temp.size() / 3);
        } else {
            temp.add(0f);
            temp.add(4.5f);
            temp.add(0f);
            temp.add(-1.5f);
            temp.add(1.5f);
            temp.add(0f);
            temp.add(1.5f);
            temp.add(1.5f);
            temp.add(0f);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, BufferUtil.list2ByteBuffer(temp));
            gl.glDrawArrays(GL10.GL_TRIANGLES, 0, temp.size() / 3);
        }

        //绘制刀片
        float blandWidth = gToolWidth / 2;
        temp.clear();
        temp.add(-blandWidth);
        temp.add(0f);
        temp.add(0f);
        temp.add(blandWidth);
        temp.add(0f);
        temp.add(0f);
        temp.add(0f);
        temp.add(1.5f);
        temp.add(0f);

        temp.add(0f);
        temp.add(0f);
        temp.add(0f);

        gl.glLineWidth(5f);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, BufferUtil.list2ByteBuffer(temp));
        gl.glDrawArrays(GL10.GL_LINES, 0, temp.size() / 3);

        temp.clear();
        // Five marker points just behind the bar; for gToolWidth 6 they fall at x -2.9, -1.5, 0,
        // 1.5 and 2.9, at y -0.1.
        temp.add(-blandWidth + 0.1f);
        temp.add(-0.1f);
        temp.add(0f);
        temp.add(-blandWidth / 2f);
        temp.add(-0.1f);
        temp.add(0f);
        temp.add(0f);
        temp.add(-0.1f);
        temp.add(0f);
        temp.add(blandWidth / 2f);
        temp.add(-0.1f);
        temp.add(0f);
        temp.add(blandWidth - 0.1f);
        temp.add(-0.1f);
        temp.add(0f);
        gl.glColor4f(0.5f, 0.1f, 0.8f, 1f);
        gl.glPointSize(5f);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, BufferUtil.list2ByteBuffer(temp));
        gl.glDrawArrays(GL10.GL_POINTS, 0, temp.size() / 3);

    }

    /**
     * The main AB line is drawn in red, then the three left and three right offset lines in light
     * grey. The offset lines go in one GL_LINES call as six endpoint pairs, still at width 3.
     */
    public void DrawABLines(GL10 gl) {
        gl.glDisable(GL10.GL_BLEND);
        gl.glColor4f(1f, 0.2f, 0.2f, 1f);
        gl.glLineWidth(3f);
        List<Float> temp = new ArrayList<>();
        temp.add((float) currentABLineP1.easting);
        temp.add((float) currentABLineP1.northing);
        temp.add(0f);
        temp.add((float) currentABLineP2.easting);
        temp.add((float) currentABLineP2.northing);
        temp.add(0f);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, BufferUtil.list2ByteBuffer(temp));
        gl.glDrawArrays(GL10.GL_LINES, 0, temp.size() / 3);

        temp.clear();
        gl.glColor4f(0.9f, 0.9f, 0.9f, 1f);
        temp.add((float) currentABLeftLineP1.easting);
        temp.add((float) currentABLeftLineP1.northing);
        temp.add(0f);
        temp.add((float) currentABLeftLineP2.easting);
        temp.add((float) currentABLeftLineP2.northing);
        temp.add(0f);
        temp.add((float) currentABLeftLine1P1.easting);
        temp.add((float) currentABLeftLine1P1.northing);
        temp.add(0f);
        temp.add((float) currentABLeftLine1P2.easting);
        temp.add((float) currentABLeftLine1P2.northing);
        temp.add(0f);
        temp.add((float) currentABLeftLine2P1.easting);
        temp.add((float) currentABLeftLine2P1.northing);
        temp.add(0f);
        temp.add((float) currentABLeftLine2P2.easting);
        temp.add((float) currentABLeftLine2P2.northing);
        temp.add(0f);


        temp.add((float) currentABRightLineP1.easting);
        temp.add((float) currentABRightLineP1.northing);
        temp.add(0f);
        temp.add((float) currentABRightLineP2.easting);
        temp.add((float) currentABRightLineP2.northing);
        temp.add(0f);
        temp.add((float) currentABRightLine1P1.easting);
        temp.add((float) currentABRightLine1P1.northing);
        temp.add(0f);
        temp.add((float) currentABRightLine1P2.easting);
        temp.add((float) currentABRightLine1P2.northing);
        temp.add(0f);
        temp.add((float) currentABRightLine2P1.easting);
        temp.add((float) currentABRightLine2P1.northing);
        temp.add(0f);
        temp.add((float) currentABRightLine2P2.easting);
        temp.add((float) currentABRightLine2P2.northing);
        temp.add(0f);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, BufferUtil.list2ByteBuffer(temp));
        gl.glDrawArrays(GL10.GL_LINES, 0, temp.size() / 3);
    }

    /**
     * One blue 10-pixel point at the given easting/northing.
     */
    private void DrawPoint(GL10 gl, vec2 point) {
        gl.glDisable(GL10.GL_BLEND);
        gl.glColor4f(0.2f, 0.2f, 1f, 1f);
        gl.glPointSize(10f);
        List<Float> temp = new ArrayList<>();
        temp.add((float) point.easting);
        temp.add((float) point.northing);
        temp.add(0f);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, BufferUtil.list2ByteBuffer(temp));
        gl.glDrawArrays(GL10.GL_POINTS, 0, temp.size() / 3);

    }

    private void DrawCoverge(GL10 gl) {
        gl.glEnable(GL10.GL_BLEND);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
        // Translucent yellow with additive blending, so where strips overlap the area looks
        // brighter.
        gl.glColor4f(1f, 1f, 0f, 0.3f);
        int covergeSize = gCoverage.size();
        for (int j = 0; j < covergeSize; j++) {
            // Fewer than three points cannot form a triangle; such a strip is skipped.
            if (gCoverage.get(j).size() < 3)
                continue;
            List<Float> temp = new ArrayList<>();
            // Points are used in stored order; each run of three consecutive points forms one
            // triangle of the strip.
            for (int i = 0; i < gCoverage.get(j).size(); i++) {
                temp.add((float) gCoverage.get(j).get(i).easting);
                temp.add((float) gCoverage.get(j).get(i).northing);
                temp.add(0f);
            }
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, BufferUtil.list2ByteBuffer(temp));
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, temp.size() / 3);
        }
    }

    private void DrawHeightCoverge(GL10 gl) {
        gl.glEnable(GL10.GL_BLEND);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

        int covergeSize = gTotalCover.size();
        for (int i = 0; i < covergeSize; i++) {
            SparseArray<List<vec2>> listSparseArray = gTotalCover.get(i);
            // SparseArray keeps keys in ascending order, so index 0 is the entry with the smallest
            // key.
            List<vec2> temp = listSparseArray.valueAt(0);
            if (temp.size() < 3)
                continue;
            List<Float> cover = new ArrayList<>();
            int key = listSparseArray.keyAt(0);
            // Keys 1, 2, 4 and 5 have fixed colours; any other key, 3 included, is drawn green,
            // all at alpha 0.8.
            switch (key) {
                case 1:
                    gl.glColor4f(0.0f, 0.11f, 0.25f, 0.8f);
                    break;
                case 2:
                    gl.glColor4f(0.0f, 0.74f, 0.67f, 0.8f);
                    break;
                case 4:
                    gl.glColor4f(0.92f, 0.65f, 0.0f, 0.8f);
                    break;
                case 5:
                    gl.glColor4f(0.98f, 0.12f, 0.0f, 0.8f);
                    break;
                default:
                    gl.glColor4f(0.29f, 0.7f, 0.05f, 0.8f);
                    break;
            }
            for (int j = 0; j < temp.size(); j++) {
                cover.add((float) temp.get(j).easting);
                cover.add((float) temp.get(j).northing);
                cover.add(0f);
            }
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, BufferUtil.list2ByteBuffer(cover));
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, cover.size() / 3);
        }
    }

    public void DrawBoundary(GL10 gl) {
        gl.glDisable(GL10.GL_BLEND);
        gl.glColor4f(1f, 0.2f, 0.2f, 1f);
        gl.glLineWidth(3f);
        List<Float> temp = new ArrayList<>();
        // If reading the list throws, the error is logged and the points collected up to then are
        // still drawn.
        try {
            for (int i = 0; i < boundaryList.size(); i++) {
                if (boundaryList.get(i) != null) {
                    temp.add((float) (boundaryList.get(i).easting));
                    temp.add((float) (boundaryList.get(i).northing));
                    temp.add(0.1f);
                }
            }
        }catch (Exception e)
        {
            LogUtil.e("curveerror",e.getMessage());
        }
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, BufferUtil.list2ByteBuffer(temp));
        // The strip is left open between the last and first point; with fewer than two points no
        // line appears.
        gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, temp.size() / 3);
    }


}
