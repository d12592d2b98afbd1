/*
 * Builds alias tables from a non-negative distribution once, then draws an index in constant time
 * by picking a uniform column and either keeping it or jumping to its alias; the tables are
 * written only during construction.
 */
package csdc.nlp.lda.util;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

/**
 * 适用于某事件发生有大量不同结果，且每种结果的发生概率服从某multinomial分布的 引入该算法的意义主要在于节省每一次采样所需要的时间消耗。
 * <br>
 * 
 *
 * 注意：该算法中，各结果在分布中的概率值不能为负数。
 */
public class AliasSampler {
	private final int len;// 按该Setter构造时的multinomial分布长度
	private final double[] distribution;// 任何参与采样的multinomial分布必须非负
	private int alias[];// alias数组标识各个维对对应的伪概率值
	private double prob[];// prob数组表示在各伪概率中，有多大概率选择原本维度
	
	/**
	 *构造函数，生成sampler 
	 * 
	 * 输入：原始multinomial分布，一维double[]表示
	 * 时间复杂度：O(len)
	 *
	 */
	public AliasSampler(double[] distribution) {
		// TODO: multinomial分布合法性判断
		len = distribution.length;
		this.distribution = Arrays.copyOf(distribution, len);
		initAliasTable();
	}

	/**
	 * alias算法实现采样的典型代码片段
	 * @return 采样下标
	 * 
	 * 时间复杂度：O(1)
	 */
	public int generateSample() {
		int i = (int) (Math.random() * len);// len为multinomial分布的长度
		
		// Math.random() is below 1, so a column with prob 1.0 always returns itself.
		if (Math.random() < prob[i]) {
			return i;
		} else {
			return alias[i];
		}
	}

	/**
	 * 表初始化
	 * 
	 * 时间复杂度：O(len)
	 */
	private void initAliasTable() {
		int len = distribution.length;
		alias = new int[len];
		prob = new double[len];
		double[] scaledProb = Arrays.copyOf(distribution, distribution.length);
		Queue<Integer> small = new ArrayDeque<Integer>();
		Queue<Integer> large = new ArrayDeque<Integer>();
		// 将原始的distribution按照alias算法转化成伪概率
		for (int i = 0; i < len; i++) {
			scaledProb[i] *= len;
			if (scaledProb[i] < 1.0) {
				small.add(i);
			} else {
				large.add(i);
			}
		}
		// 生成alias[]和prob[]
		while (!small.isEmpty() && !large.isEmpty()) {
			int l = small.poll();
			int g = large.poll();
			prob[l] = scaledProb[l];// 该维度保留原来的概率
			alias[l] = g;// 则'l'维度的剩余部分由'g'维度填补
			// The large column gives up 1 - scaledProb[l] to fill l: for [0.5,0.25,0.25], scaled
			// to [1.5,0.75,0.75], column 0 falls to 1.25 and then 1.0, so its odds are (1 + 0.25 +
			// 0.25)/3 = 0.5.
			scaledProb[g] = scaledProb[l] + scaledProb[g] - 1.0;
			if (scaledProb[g] < 1.0) {
				small.add(g);
			} else {
				large.add(g);
			}
		}
		// Leftover columns get full height, so they never defer to an alias.
		while (!large.isEmpty()) {
			int g = large.poll();
			prob[g] = 1.0;// 则'g'维度以100%概率保留原概率。
		}
		while (!small.isEmpty()) {
			int l = small.poll();
			prob[l] = 1.0;// 则'l'维度以100%概率保留原概率。
		}
		// 至此，alias table 和 prob table均已构造完成
	}

}
