/*
 * Sorts time sequences into rising, flat and falling classes, all at construction. Each sequence
 * first runs its own smoothData. A least-squares line is then fitted to its last range values,
 * with x counted from zero. The slope is compared against a small tolerance, and the slope and
 * start index are written back onto the sequence.
 */
package csdc.topic.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * 趋势分类：每个时间序列平滑后，按最近 range 个值的最小二乘斜率分为上升、平稳、下降三类
 */
public class ClassFier {
	// a slope within this tolerance counts as flat
	private static final double TOLERANCE = 1e-3;
	private static final String[] NAMES = {"上升", "平稳", "下降"};

	private List<TimeSequence>[] classDatas;
	private Map<Integer, String> classNames;

	@SuppressWarnings("unchecked")
	public ClassFier(List<TimeSequence> sequences, int range) {
		// There is one list per class, indexed 0 rising, 1 flat, 2 falling as in NAMES, and the
		// return values of classify must keep that order.
		classDatas = new List[NAMES.length];
		classNames = new HashMap<>();
		for (int i = 0; i < NAMES.length; i++) {
			classDatas[i] = new ArrayList<>();
			classNames.put(i, NAMES[i]);
		}
		for (TimeSequence sequence : sequences) {
			classDatas[classify(sequence, range)].add(sequence);
		}
	}

	// all disciplines' sequences are classed together
	public ClassFier(Map<String, List<TimeSequence>> sequences, int range) {
		this(sequences.values().stream().flatMap(List::stream).collect(Collectors.toList()), range);
	}

	private int classify(TimeSequence sequence, int range) {
		sequence.smoothData();
		double[] data = sequence.getData();
		// With 10 values and range 4, start is 6 and the fit runs on x = 0..3. A sequence shorter
		// than range is fitted whole from index 0.
		int start = Math.max(0, data.length - range);
		SimpleRegression regression = new SimpleRegression();
		for (int i = start; i < data.length; i++) {
			regression.addData(i - start, data[i]);
		}
		// fewer than two values give NaN, which falls into the flat class
		double gradient = regression.getSlope();
		sequence.setGradient(gradient);
		sequence.setStart_index(start);
		if (gradient > TOLERANCE) {
			return 0;
		} else if (gradient < -TOLERANCE) {
			return 2;
		}
		return 1;
	}

	public List<TimeSequence>[] getClassDatas() {
		return classDatas;
	}

	public Map<Integer, String> getClassNames() {
		return classNames;
	}
}
