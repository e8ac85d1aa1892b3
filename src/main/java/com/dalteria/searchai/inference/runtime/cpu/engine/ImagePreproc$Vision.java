package com.dalteria.searchai.inference.runtime.cpu.engine;

/**
 * The flattened vision patches.
 *
 * @param pixelValues np x (3*2*14*14) row-major
 * @param gridT       temporal patches (1 for a still image)
 * @param gridH       patches along height
 * @param gridW       patches along width
 */
public record ImagePreproc$Vision(float[][] pixelValues, int gridT, int gridH, int gridW) {
	}
