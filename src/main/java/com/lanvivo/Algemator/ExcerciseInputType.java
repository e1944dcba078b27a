/*
 * Kinds of input an exercise can request; each Excercise keeps an ordered list of these in
 * inputTypes.
 */
package com.lanvivo.Algemator;

public enum ExcerciseInputType {
	IntegerNumber,
	NonNegativeIntegerNumber,
	PositiveIntegerNumber,
	BigPositiveIntegerNumber,
	RomanNumber,
	QuadraticFunction,
	Polynomial,
	Integral,
	LinearEquation,
	Equation,
	Inequation,
	Vector2D,
	Vector3D,
	Point2D,
	Point3D,
	Straight2D,
	Straight3D,
	PlainEquation,
	Matrix,
	SmallMatrix,
	DecimalNumber,
	PositiveIntegerFraction;
}
