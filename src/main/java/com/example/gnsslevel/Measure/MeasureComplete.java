/*
 * Callback for a finished measurement and its computed volume.
 */
package com.example.gnsslevel.Measure;

/**
 * 测量完成接口
 */
public interface MeasureComplete {

    public void onMeasureComplte();

    public void onCalcVolumeComplte(float volume);
}
