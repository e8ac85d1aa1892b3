package com.dalteria.searchai.inference.runtime.cpu.engine;

/**
 * Flow-match scheduler on the plain Euler path.
 *
 * <pre>
 *   mu        = linear in image_seq_len: base_shift at base_seq, max_shift at max_seq
 *   sigma_i   = linspace(1, 1/num_train, N)
 *   shift_t   = exp(mu) / (exp(mu) + (1/sigma - 1))
 *   sigmas    = shift_t, stretched so the last one is shift_terminal when that is > 0
 *   timesteps = sigmas * num_train
 * and the Euler step: x_next = x_t + (sigma_{i+1} - sigma_i) * v_t
 * </pre>
 */
public final class FlowMatchScheduler {

	final int numTrain;
	final double baseShift;
	final double maxShift;
	final int baseSeq;
	final int maxSeq;
	final double shiftTerminal;

	// setTimesteps results
	public double[] sigmas;   // sigmas[0]=sigma_max=1 ... sigmas[N]=0 (terminal)
	public double[] timesteps; // sigmas[i] * numTrain, length N

	private static final String[] messages;

	static {
		String[] table = new String[6];
		int next = unpack("", 17, 32, table, 0);
		unpack("", 3, 72, table, next);
		messages = table;
	}

	public FlowMatchScheduler() {
		this(1000, 0.5, 0.9, 256, 4096, 0.0);
	}

	public static FlowMatchScheduler qwenImageEdit2511() {
		return new FlowMatchScheduler(1000, 0.5, 0.9, 256, 8192, 0.02);
	}

	public FlowMatchScheduler(int numTrain, double baseShift, double maxShift, int baseSeq, int maxSeq) {
		this(numTrain, baseShift, maxShift, baseSeq, maxSeq, 0.0);
	}

	/**
	 * @param numTrain training timesteps
	 * @param shiftTerminal final sigma to stretch the schedule to; 0 or less leaves it unstretched
	 */
	public FlowMatchScheduler(int numTrain, double baseShift, double maxShift, int baseSeq, int maxSeq,
			double shiftTerminal) {
		this.numTrain = numTrain;
		this.baseShift = baseShift;
		this.maxShift = maxShift;
		this.baseSeq = baseSeq;
		this.maxSeq = maxSeq;
		this.shiftTerminal = shiftTerminal;
	}

	/**
	 * The shift {@code mu}: linear in the image sequence length, {@code baseShift} at
	 * {@code baseSeq} and {@code maxShift} at {@code maxSeq}.
	 */
	public double calcMu(int imageSeqLen) {
		double slope = (maxShift - baseShift) / (maxSeq - baseSeq);
		return imageSeqLen * slope + (baseShift - slope * baseSeq);
	}

	/**
	 * (Re)build the sigma/timestep schedule for {@code numInferenceSteps} steps with
	 * the {@code mu} computed from {@code imageSeqLen}.
	 */
	public void setTimesteps(int numInferenceSteps, int imageSeqLen) {
		double mu = calcMu(imageSeqLen);
		sigmas = new double[numInferenceSteps + 1];
		timesteps = new double[numInferenceSteps];
		int seq;
		// linspace(1, 1/numTrain, N) through the exp(mu) shift.
	    for ( seq = 0 ; seq < numInferenceSteps ; seq++ )
	    {
	        double base = 1.0 + ( 1.0 / this.numTrain - 1.0 ) * seq / ( numInferenceSteps - 1 );
	        this.sigmas[seq] = applyTimeShift( mu, base );
	    }
		if ( this.shiftTerminal > 0.0 )
		{
			double one_minus_last = 1.0 - this.sigmas[numInferenceSteps - 1];
			double scale = one_minus_last / ( 1.0 - this.shiftTerminal );
			for ( seq = 0 ; seq < numInferenceSteps ; seq ++ )
			{
				this.sigmas[seq] = 1.0 - ( 1.0 - this.sigmas[seq] ) / scale;
			}
		}
	    for ( seq = 0 ; seq < numInferenceSteps ; seq ++ )
	    {
	        this.timesteps[seq] = this.sigmas[seq] * this.numTrain;
	    }
		// ... and the terminal sigma is 0.
	    this.sigmas[ this.sigmas.length - 1 ] = 0;
	}

	/** shift_t = exp(mu) / (exp(mu) + (1/t - 1)). */
	static double applyTimeShift(double mu, double t) {
		double e = Math.exp(mu);
		return e / (e + (1.0 / t - 1.0));
	}

	/**
	 * One Euler step: {@code latents[k] += (sigma_{i+1} - sigma_i) * velocity[k]}.
	 * Mutates {@code latents} in place.
	 */
	public void step(float[] latents, float[] velocity, int index) {
		double dSigma = sigmas[index + 1] - sigmas[index];
		for (int k = 0; k < latents.length; k++) latents[k] += (float) (dSigma * velocity[k]);
	}

	public static void main(String[] args) {
		FlowMatchScheduler scheduler = new FlowMatchScheduler();
		int steps = 20;
		int seqLen = Integer.getInteger(messages[4], 1024);
		scheduler.setTimesteps(steps, seqLen);

		System.out.printf(messages[0], seqLen,
				scheduler.calcMu(seqLen));
		// print all sigmas and timesteps
		System.out.print(messages[5]);
		for (int s = 0; s <= steps; s++) System.out.printf(messages[2], scheduler.sigmas[s]);
		System.out.println(); System.out.print(messages[3]);
		for (int s = 0; s < steps; s++) System.out.printf(messages[1], scheduler.timesteps[s]);
		System.out.println();
	}

	/** XOR-decodes the length-prefixed runs of {@code packed} into {@code out} from {@code next}; returns the next free slot. */
	private static int unpack(String packed, int firstLength, int key, String[] out, int next) {
		int length = firstLength;
		int pos = 0;
		while (true) {
			char[] chars = packed.substring(pos, pos + length).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 7) {
					case 0: mask = 7; break;
					case 1: mask = 89; break;
					case 2: mask = 26; break;
					case 3: mask = 15; break;
					case 4: mask = 35; break;
					case 5: mask = 122; break;
					default: mask = 7; break;
				}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			out[next++] = new String(chars).intern();
			pos += length;
			if (pos >= packed.length()) return next;
			length = packed.charAt(pos++);
		}
	}

}
