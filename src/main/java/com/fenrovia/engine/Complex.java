package com.fenrovia.engine;

/**
 * Immutable object to use for complex number operations
 */
class Complex {
    private final double real;
    private final double imaginary;

    /**
     * Initializes a Complex number.
     *
     * @param real      the real part
     * @param imaginary the imaginary part
     */
    Complex(double real, double imaginary) {
        this.real = real;
        this.imaginary = imaginary;
    }

    /**
     * Returns the absolute value (modulus).
     *
     * @return the modulus
     */
    double abs() {
        // Math.hypot avoids intermediate overflow and underflow when squaring large or tiny parts.
        return Math.hypot(real, imaginary);
    }

    /**
     * Multiply c to each complex.
     *
     * @param c scalar for multiplication
     * @return the Complex value {@code c * this}
     */
    Complex scale(double c) {
        return new Complex(this.real * c, this.imaginary * c);
    }

    /**
     * Returns a new Complex object whose value is {@code (this + other)}.
     *
     * @param other the other Complex
     * @return the Complex sum {@code (this + other)}
     */
    Complex add(Complex other) {
        double real = this.real + other.real;
        double imaginary = this.imaginary + other.imaginary;
        return new Complex(real, imaginary);
    }

    /**
     * Returns the argument (phase angle) in radians.
     *
     * @return the argument {@code arg()}
     */
    double arg() {
        return Math.atan2(imaginary, real);
    }

    /**
     * Returns a new Complex object whose value is {@code (a - b)}.
     *
     * @param other the other Complex
     * @return the Complex difference {@code (a - b)}
     */
    Complex subtract(Complex other) {
        double real = this.real - other.real;
        double imaginary = this.imaginary - other.imaginary;
        return new Complex(real, imaginary);
    }

    /**
     * Returns a new Complex object whose value is the complex conjugate of
     * {@code this}.
     *
     * @return the complex conjugate {@code real - imaginary * i} of {@code real + imaginary * i}
     */
    Complex conjugate() {
        return new Complex(real, -imaginary);
    }

    /**
     * Returns a new Complex object whose value is {@code (this * other)}.
     *
     * @param other the other Complex
     * @return the Complex product {@code (this * other)}
     */
    Complex multiply(Complex other) {
        double real = (this.real * other.real) - (this.imaginary * other.imaginary);
        double imaginary = (this.real * other.imaginary) + (this.imaginary * other.real);
        return new Complex(real, imaginary);
    }

    /**
     * Returns a Complex object whose value is
     * {@code (1 / [real + imaginary * i])}.
     *
     * @return reciprocal {@code (real + imaginary * i)}
     */
    Complex reciprocal() {
        // The squared modulus. For 3+4i it is 25, giving 0.12-0.16i. A zero value gives 0/0 in
        // both parts, so the result is NaN, not an exception.
        double scale = real * real + imaginary * imaginary;
        return new Complex(real / scale, -imaginary / scale);
    }

    /**
     * Returns a new Complex object whose value is {@code (a / b)}.
     *
     * @param other the other Complex
     * @return the Complex quotient{@code (a / b)}
     */
    Complex divide(Complex other) {
        // Computed as this times the reciprocal of other. For other equal to zero the NaN parts of
        // the reciprocal carry into the quotient.
        return this.multiply(other.reciprocal());
    }

    /**
     * Returns the real part.
     *
     * @return the real part
     */
    double getReal() {
        return real;
    }

    /**
     * Returns the imaginary part.
     *
     * @return the imaginary part
     */
    double getImaginary() {
        return imaginary;
    }

    /**
     * Returns a new Complex object whose value is the complex exponential of this.
     *
     * @return {@code exp} of this
     */
    Complex exp() {
        // Uses e^(x+iy) = e^x(cos y + i sin y). For 0+πi this is -1 plus a tiny imaginary rounding
        // residue.
        return new Complex(Math.exp(real) * Math.cos(imaginary), Math.exp(real) * Math.sin(imaginary));
    }

    /**
     * Returns a new Complex object whose value is the complex sine of this.
     *
     * @return {@code sin} of this
     */
    Complex sin() {
        // Uses sin(x+iy) = sin x cosh y + i cos x sinh y. Large imaginary parts overflow cosh and
        // sinh to infinity.
        return new Complex(Math.sin(real) * Math.cosh(imaginary), Math.cos(real) * Math.sinh(imaginary));
    }

    /**
     * Returns a new Complex object whose value is the complex cosine of this.
     *
     * @return {@code cos} of this
     */
    Complex cos() {
        // Uses cos(x+iy) = cos x cosh y - i sin x sinh y. The minus sign on the imaginary part is
        // required by the identity.
        return new Complex(Math.cos(real) * Math.cosh(imaginary), -Math.sin(real) * Math.sinh(imaginary));
    }

    /**
     * Returns a new Complex object whose value is the complex tangent of this.
     *
     * @return {@code tan} (this)
     */
    Complex tan() {
        // Evaluated as sin divided by cos through the reciprocal, so a point where the complex
        // cosine is exactly zero yields NaN parts rather than an exception.
        return sin().divide(cos());
    }

    /**
     * Addition of 2 complex numbers.
     *
     * @param a the first operand.
     * @param b the second operand.
     * @return sum of {@code a + b}
     */
    static Complex add(Complex a, Complex b) {
        double real = a.real + b.real;
        double imaginary = a.imaginary + b.imaginary;
        return new Complex(real, imaginary);
    }

    /**
     * Returns a string representation of this Complex object.
     */
    @Override
    public String toString() {
        // A zero imaginary part prints only the real part, so 5+0i becomes "5.0". Negative zero
        // also compares equal to 0 here.
        if (imaginary == 0) {
            return real + "";
        }
        if (real == 0) {
            return imaginary + "i";
        }
        // The sign is moved into the separator, so 5-6i prints as "5.0 - 6.0i" and not "5.0 +
        // -6.0i".
        if (imaginary < 0) {
            return real + " - " + (-imaginary) + "i";
        }
        return real + " + " + imaginary + "i";
    }

    /**
     * Prints a demonstration of the complex number operations.
     *
     * @param s unused arguments
     */
    static void main(String[] s) {
        Complex a = new Complex(5.0, 6.0);
        Complex b = new Complex(-3.0, 4.0);
        System.out.println("a            = " + a);
        System.out.println("b            = " + b);
        System.out.println("Re(a)        = " + a.getReal());
        System.out.println("Im(a)        = " + a.getImaginary());
        System.out.println("b + a        = " + b.add(a));
        System.out.println("a - b        = " + a.subtract(b));
        System.out.println("a * b        = " + a.multiply(b));
        System.out.println("b * a        = " + b.multiply(a));
        System.out.println("a / b        = " + a.divide(b));
        // Should print approximately a again, up to floating-point rounding from the reciprocal.
        System.out.println("(a / b) * b  = " + a.divide(b).multiply(b));
        System.out.println("conj(a)      = " + a.conjugate());
        System.out.println("|a|          = " + a.abs());
        System.out.println("tan(a)       = " + a.tan());
    }
}
