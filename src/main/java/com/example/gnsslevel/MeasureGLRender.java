/*
 * An OpenGL ES 1.x GLSurfaceView renderer that draws a tilted, heading-up view centred on the
 * current position. It draws a 20-unit grid, semi-transparent coverage polygons from gCoverage,
 * and a red vehicle triangle with a tool bar. Position, bearing, eye height and coverage are
 * public fields, read again on every onDrawFrame. Draw order matters: DrawVehicle changes the
 * model-view matrix with no push or pop, so it must come last in a frame.
 */
package com.example.gnsslevel;

import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import com.example.gnsslevel.Util.BufferUtil;
import com.example.gnsslevel.Util.vec2;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MeasureGLRender implements GLSurfaceView.Renderer {
    /**
     * Camera height along z before the tilt. It must stay well inside the 550 far plane set in
     * onSurfaceChanged, or the scene is clipped.
     */
    public float gEyePosZ = 150;

    /**真实的X坐标*/
    public double gRealX;
    /**真实的Y坐标*/
    public double gRealY;
    /**
     * Heading in degrees. The scene is rotated by +gBearing and the vehicle by -gBearing, so the
     * vehicle always points up on screen.
     */
    public float gBearing;
    private float gRatio;

    public List<vec2> triangleList = new ArrayList<>();
    /**
     * One polygon per inner list, in easting/northing; each is drawn as a triangle strip.
     */
    public List<List<vec2>> gCoverage = new ArrayList<>();

    private float coverR = 1.0f, coverG = 1.0f, coverB = 0.0f;

    /**
     * The vertex array state enabled here is what every glDrawArrays call below relies on; it is
     * never disabled.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        //background
        gl.glClearColor(0.3f, 0.5f, 0.3f, 1.0f);
        //enable vertex array
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        //view port
        gl.glViewport(0, 0 , width, height);
        //projection matrix
        gl.glMatrixMode(GL10.GL_PROJECTION);
        // The projection is reset before gluPerspective so that repeated surface changes do not
        // multiply matrices together.
        gl.glLoadIdentity();
        gRatio = (float) width/height;
        // 30-degree vertical field of view; anything nearer than 0.1 or farther than 550 units
        // from the eye is clipped.
        GLU.gluPerspective(gl, 30, gRatio, 0.1f, 550 );
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        //clear
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT );
        //match matrix
        gl.glMatrixMode(GL10.GL_MODELVIEW );
        // Reset every frame so the transforms, including the ones left by DrawVehicle, do not
        // build up across frames.
        gl.glLoadIdentity();

        //视点沿航向的偏移量
        float dist = 0;

        // Degrees to radians. With dist 0, dx and dy reduce to -gRealX and -gRealY.
        float angle = gBearing * 0.017453292f;
        float dx = (float) (-gRealX + Math.sin(angle) * -dist);
        float dy = (float) (-gRealY + -dist * Math.cos(angle));
        float dz = 0;

        //--------------------------------------------------------
        //相机位置无旋转变换
        GLU.gluLookAt(gl, 0, 0, gEyePosZ, 0, 0, 0, 0, 1, 0 );
        //俯拍地面  绕x轴 -70旋转
        gl.glRotatef(-70, 1, 0 ,0 );
        //按航向旋转
        gl.glRotatef(gBearing, 0, 0, 1 );
        //平移
        gl.glTranslatef(dx, dy, dz);

        // Vertices pass through the calls above in reverse order. They are shifted so the current
        // position sits at the origin, rotated by heading, tilted 70 degrees, then viewed from
        // gEyePosZ.
        drawGrid(gl);

        DrawCoverge(gl);
        DrawVehicle(gl);
    }

    private void drawGrid(GL10 gl) {
        //blend
        gl.glEnable(GL10.GL_BLEND);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        // Additive blending: the 0.2 alpha scales the grey before it is added to what is already
        // drawn, so lines brighten the background.
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
        //clolr
        gl.glColor4f(0.6f, 0.6f, 0.6f, 0.2f);

        //line width 1.0
        gl.glLineWidth(1);
        //以当前位置为中心、间隔20m的栅格
        float lineXLen = 2000;
        // The grid spans 2000 either side in x and y. At a step of 20 that is about 200 lines each
        // way, about 800 vertices.
        float lineYLen = 2000;
        List<Float> vertexs = new ArrayList<>();
        float top = (float) gRealY + lineYLen;
        float bottom = (float) gRealY - lineYLen;
        float right = (float) gRealX + lineXLen;
        float left = (float) gRealX - lineXLen;
        for(float lineX = left; lineX < right; lineX +=20){

            vertexs.add(lineX);
            vertexs.add(top);
            vertexs.add(0.1f);

            vertexs.add(lineX);
            vertexs.add(bottom);
            vertexs.add(0.1f);

        }
        for(float lineY = bottom; lineY < top; lineY += 20){

            vertexs.add(right);
            vertexs.add(lineY);
            vertexs.add(0.1f);

            vertexs.add(left);
            vertexs.add(lineY);
            vertexs.add(0.1f);
        }

        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, BufferUtil.list2ByteBuffer(vertexs) );
        // The vertex count is the float count divided by three components.
        gl.glDrawArrays(GL10.GL_LINES, 0, vertexs.size()/3 );
    }

    public void DrawVehicle(GL10 gl)
    {
        //blend
        gl.glDisable(GL10.GL_BLEND);
        //clolr
        gl.glColor4f(1.0f, 0.1f, 0.1f, 1.0f);
        //line width 1.0
        gl.glLineWidth(1f);
        // Moves to the vehicle's world position and undoes the heading. The vertices below are
        // local: y points forward and x sideways.
        gl.glTranslatef((float)gRealX, (float)gRealY, 0f);
        gl.glRotatef(-gBearing, 0, 0, 1);
        //车辆三角形
        List<Float> vertexs = new ArrayList<>();
        // Triangle with its apex at (0, 4.5) and base corners at (±1.8, 1.5), all in front of the
        // tool line at y = 0.
        float carheight = 1.5f;
        float carwidth = 1.8f;
        float carspan = 4.5f;
        vertexs.add(0f);
        vertexs.add(carspan);
        vertexs.add(0f);
        vertexs.add(-carwidth);
        vertexs.add(carheight);
        vertexs.add(0f);
        vertexs.add(carwidth);
        vertexs.add(carheight);
        vertexs.add(0f);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, BufferUtil.list2ByteBuffer(vertexs) );
        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, vertexs.size()/3 );
        //铲刀
        float toolwidth = SysPara.gToolWidth ;
        float halfWidth = toolwidth / 2;
        float leftEnd = 0 - halfWidth;
        // The same list is reused for each shape, so it is cleared before refilling.
        vertexs.clear();
        vertexs.add(leftEnd);
        vertexs.add(0f);
        vertexs.add(0f);
        vertexs.add(halfWidth);
        vertexs.add(0f);
        vertexs.add(0f);
        vertexs.add(0f);
        vertexs.add(1.5f);
        vertexs.add(0f);
        vertexs.add(0f);
        vertexs.add(0f);
        vertexs.add(0f);
        gl.glLineWidth(5);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, BufferUtil.list2ByteBuffer(vertexs) );
        gl.glDrawArrays(GL10.GL_LINES, 0, vertexs.size()/3 );

        //锯齿
        vertexs.clear();
        // Five points just behind the bar at y = -0.1, inset 0.1 from each end. Width 3 gives x =
        // -1.4, -0.75, 0, 0.75, 1.4.
        float cycwid = -0.1f;
        vertexs.add(leftEnd + 0.1f);
        vertexs.add(cycwid);
        vertexs.add(0f);

        vertexs.add(leftEnd / 2);
        vertexs.add(cycwid);
        vertexs.add(0f);

        vertexs.add(0f);
        vertexs.add(cycwid);
        vertexs.add(0f);

        vertexs.add(halfWidth / 2);
        vertexs.add(cycwid);
        vertexs.add(0f);

        vertexs.add(halfWidth - 0.1f);
        vertexs.add(cycwid);
        vertexs.add(0f);

        gl.glColor4f(0.5f, 0.1f, 0.8f, 1.0f);
        gl.glPointSize(5);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, BufferUtil.list2ByteBuffer(vertexs) );
        gl.glDrawArrays(GL10.GL_POINTS, 0, vertexs.size()/3 );
    }

    /**
     * Fills coverage polygons in yellow at alpha 0.3 with additive blending. Because
     * GL_TRIANGLE_STRIP is used, each list must be ordered as a strip with alternating sides, not
     * as an outline.
     */
    private void DrawCoverge(GL10 gl){
        //blend
        gl.glEnable(GL10.GL_BLEND);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
        //clolr
        gl.glColor4f(coverR, coverG, coverB, 0.3f);

        //画覆盖坐标
        // 多边形
        for(int i = 0; i<gCoverage.size(); i++){
            // A strip needs at least three vertices, so shorter lists are skipped.
            if(gCoverage.get(i).size()>=3){
                List<Float> vertexs = new ArrayList<>();
                for(int j = 0; j<gCoverage.get(i).size(); j++){
                    vertexs.add((float)gCoverage.get(i).get(j).easting);
                    vertexs.add((float)gCoverage.get(i).get(j).northing);
                    vertexs.add(0.0f);
                }
                gl.glVertexPointer(3, GL10.GL_FLOAT, 0, BufferUtil.list2ByteBuffer(vertexs));
                gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertexs.size()/3 );
            }
        }
    }
}
