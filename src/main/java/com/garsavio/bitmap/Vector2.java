package com.garsavio.bitmap;

/**
 * Define a two dimensional vector with float values
 */
public class Vector2 {
	float dx = 0;
	float dy = 0;
	
	public Vector2(float x, float y){
		dx = x;
		dy = y;
	}
	
	/**
	 * Get the difference between two vectors
	 * @param v1 origin vector
	 * @param v2 destination vector
	 * @return difference between v1 and v2
	 */
	public static Vector2 difference(Vector2 v1, Vector2 v2){
		// v2 is changed in place and returned, while v1 is left as is. Pass a copy if v2 is still
		// needed afterwards.
		v2.subtract(v1);
		return v2;
	}
	
	/**
	 * Subract another vector from this vector
	 * @param other vector to subtract from this vector.
	 * @return this vector
	 */
	public Vector2 subtract(Vector2 other){
		this.dx -= other.dx;
		this.dy -= other.dy;
		return this;
	}

	/**
	 * Determine (dx * other.dx + dy * other.dy) divided by the product of both vector lengths
	 * @param other the vector to compare with
	 * @return the resulting ratio
	 */
	public float cosineSimilarity(Vector2 other){
		// If either vector has length zero, the division is 0 by 0 and yields NaN.
		return (dx * other.dx + dy * other.dy) / (length() * other.length()); 
	}
	
	/**
	 * Determine the length of the vector: l = sqrt(x * x + y * y)
	 * @return length of the vector
	 */
	public float length(){
		// For example, (3, 4) gives 5.
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Normalize the vector to a unit vector (length = 1)
	 */
	public void normalize(){
		// A zero vector gives l = 0, which turns both components into NaN.
		float l = this.length();
		dx = dx / l;
		dy = dy / l;		
	}
}
