package app.ble;

import com.evberel.corealgorithm.MaxRssiAlgorithm;

import kotlin.NoWhenBranchMatchedException;

// Provides an instance of Algorithm, 
// specific subclass depends on value given in AlgorithmId enum
public final class AlgorithmProvider {
	public final static AlgorithmProvider INSTANCE = new AlgorithmProvider();
	
	// ------------------- Methods -----------------

	private AlgorithmProvider.AlgorithmId getAlgorithmId() {
		return AlgorithmId.appearance1;
	}
	
	public MaxRssiAlgorithm createAlgorithm() {
		switch( getAlgorithmId() ) {
		case appearance1:
			return new MaxRssiAlgorithm();
		default:
			throw new NoWhenBranchMatchedException();
		}
	}

	// ------------------- Sub-types -----------------
	
	// List of possible scan algorithms.
	enum AlgorithmId {
		appearance1
	}
}
