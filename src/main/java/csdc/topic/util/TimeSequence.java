/*
 * Holds one numeric series with an id, an optional name, a gradient and a start index, all mutable
 * through setters. smoothData rewrites the held array in place, and equals and hashCode compare
 * all five fields, the array by content.
 */
package csdc.topic.util;

import java.util.Arrays;

public class TimeSequence {
	private int id;
	private String name;
	private double[] data;
	private double gradient;
	private int start_index;
	
	/**
	 * Keeps the caller's array reference, so smoothing later also changes the caller's array.
	 */
	public TimeSequence(int id, String name, double[] data){
		this.id = id;
		this.name = name;
		this.data = data;
	}
	
	/**
	 * Leaves name null, which equals, hashCode and toString all handle.
	 */
	public TimeSequence(int id, double[] data){
		this.id = id;
		this.data = data;
	}
	
	// In-place moving average over each point and its existing neighbours
	public void smoothData(){
		// With fewer than two points the end cases would read past the array, so an empty or
		// single-point array is left unchanged.
		if(data.length < 2)
			return;
		// Left neighbours are read after they were already smoothed, so [0,3,6] becomes
		// [1.5,3.5,4.75] rather than a plain average.
		for(int i=0;i<data.length;i++){
			if(i-1 < 0 || i+1 >= data.length){
				if(i-1 < 0)
					data[i] = (data[i] + data[i+1])/2;
				else
					data[i] = (data[i-1] + data[i])/2;
			}else
				data[i] = (data[i-1] + data[i] + data[i+1])/3;
		}
	}
	

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public double[] getData() {
		return data;
	}

	public double getGradient() {
		return gradient;
	}

	public int getStart_index() {
		return start_index;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setData(double[] data) {
		this.data = data;
	}

	public void setGradient(double gradient) {
		this.gradient = gradient;
	}

	public void setStart_index(int start_index) {
		this.start_index = start_index;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof TimeSequence)) return false;
		TimeSequence other = (TimeSequence) o;
		// canEqual lets a subclass refuse equality, keeping the comparison symmetric.
		if (!other.canEqual(this)) return false;
		if (this.getId() != other.getId()) return false;
		Object this$name = this.getName(), other$name = other.getName();
		if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
		if (!Arrays.equals(this.getData(), other.getData())) return false;
		if (Double.compare(this.getGradient(), other.getGradient()) != 0) return false;
		if (this.getStart_index() != other.getStart_index()) return false;
		return true;
	}

	protected boolean canEqual(Object other) {
		return other instanceof TimeSequence;
	}

	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		result = result * PRIME + this.getId();
		Object $name = this.getName();
		result = result * PRIME + ($name == null ? 43 : $name.hashCode());
		// Hashes the array by content, so smoothing or setData changes the hash code.
		result = result * PRIME + Arrays.hashCode(this.getData());
		long $gradient = Double.doubleToLongBits(this.getGradient());
		result = result * PRIME + (int) ($gradient >>> 32 ^ $gradient);
		result = result * PRIME + this.getStart_index();
		return result;
	}

	@Override
	public String toString() {
		return "TimeSequence(id=" + this.getId() + ", name=" + this.getName() + ", data=" + Arrays.toString(this.getData()) + ", gradient=" + this.getGradient() + ", start_index=" + this.getStart_index() + ")";
	}
	
	/**
	 * Leaves data null, so smoothData throws until setData is called.
	 */
	public TimeSequence() {
	}
}
