package de.talvatia.quantiflash.model;

/**
 * Demo emission spectra, one per possible channel number (0..31): a normalised gaussian line
 * of 20 nm FWHM around a distinct mean wavelength, from 365 nm upwards in 15 nm steps.
 */
public class DemoSpectrumData {

	public static class Spectrum {
		/** 0xRRGGBB */
		public final int color;
		public final float meanWL;
		public final float startWL;
		public final float stepWL;
		public final float[] intensities;

		public Spectrum(int color, float meanWL, float startWL, float stepWL, float[] intensities) {
			this.color = color;
			this.meanWL = meanWL;
			this.startWL = startWL;
			this.stepWL = stepWL;
			this.intensities = intensities;
		}
	}

	public static final Spectrum[] channelSpectrum = new Spectrum[32];

	static {
		for (int i = 0; i < channelSpectrum.length; i++) {
			float mean = 365f + 15f * i;
			float sigma = 20f / 2.3548f;
			float[] intensities = new float[81];
			for (int j = 0; j < intensities.length; j++) {
				float d = (j - 40) / sigma;
				intensities[j] = (float) Math.exp(-0.5 * d * d);
			}
			channelSpectrum[i] = new Spectrum(color(mean), mean, mean - 40f, 1f, intensities);
		}
	}

	/** Rough visible colour of a wavelength; grey outside 380-780 nm. */
	private static int color(float wl) {
		float r = 0, g = 0, b = 0;
		if (wl < 380 || wl > 780)
			return 0x808080;
		if (wl < 440) { r = (440 - wl) / 60; b = 1; }
		else if (wl < 490) { g = (wl - 440) / 50; b = 1; }
		else if (wl < 510) { g = 1; b = (510 - wl) / 20; }
		else if (wl < 580) { r = (wl - 510) / 70; g = 1; }
		else if (wl < 645) { r = 1; g = (645 - wl) / 65; }
		else { r = 1; }
		return ((int) (r * 255) << 16) | ((int) (g * 255) << 8) | (int) (b * 255);
	}
}
