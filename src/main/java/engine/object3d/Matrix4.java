/*
 * Stores a 4x4 float matrix for row vector transforms and changes it in place. multiply and
 * translate post-multiply, scale touches only the 3x3 part, and invertTo and transposeTo write
 * into a target. Every method that builds a new result copies it into the existing rows through
 * copyFrom, so row arrays held elsewhere keep seeing the current values.
 */
package engine.object3d;

import java.io.Serializable;

/**
 * A 4x4 matrix. Points are row vectors, so a point p maps to p x M and the translation sits in row 3.
 */
public class Matrix4 implements Serializable {
    /**
     * The elements, by row and column.
     */
    float[][] elements = new float[4][4];

    /**
     * Creates the identity matrix.
     */
    public Matrix4() {
        setIdentity();
    }

    /**
     * Makes this the identity matrix.
     */
    public void setIdentity() {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                elements[i][j] = (i == j) ? 1f : 0f;
            }
        }
    }

    /**
     * Copies the elements of another matrix into this one.
     *
     * @param m The matrix to copy
     */
    public void set(Matrix4 m) {
        copyFrom(m.elements);
    }

    /**
     * Copies values into the existing rows, so that references to them stay valid.
     */
    private void copyFrom(float[][] values) {
        for (int i = 0; i < 4; i++) {
            System.arraycopy(values[i], 0, elements[i], 0, 4);
        }
    }

    /**
     * Returns a copy of this matrix.
     *
     * @return The copy
     */
    public Matrix4 copy() {
        Matrix4 m = new Matrix4();
        m.set(this);
        return m;
    }

    /**
     * Makes this this x m.
     *
     * @param m The matrix to multiply with
     */
    public void multiply(Matrix4 m) {
        // Results go to a separate buffer because elements is read for every entry. Writing in
        // place would corrupt later sums, and m may be this matrix itself.
        float[][] result = new float[4][4];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 4; k++) {
                    result[i][j] += elements[i][k] * m.elements[k][j];
                }
            }
        }
        copyFrom(result);
    }

    /**
     * Makes this this x T(x, y, z), where T translates by (x, y, z).
     */
    public void translate(float x, float y, float z) {
        for (int i = 0; i < 4; i++) {
            // Follows from (this x T)[i][j] = elements[i][j] + elements[i][3] x t_j for the first
            // three columns, with column 3 unchanged. On the identity only row 3 has a 1 in column
            // 3, so row 3 becomes (x, y, z, 1).
            elements[i][0] += elements[i][3] * x;
            elements[i][1] += elements[i][3] * y;
            elements[i][2] += elements[i][3] * z;
        }
    }

    /**
     * Scales the upper 3x3 part.
     *
     * @param factor The scale factor
     */
    public void scale(float factor) {
        // Row 3 and column 3 are left as they are, so the translation is not scaled.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                elements[i][j] *= factor;
            }
        }
    }

    /**
     * Writes the inverse of this matrix into target.
     *
     * @param target The matrix that receives the inverse
     */
    public void invertTo(Matrix4 target) {
        // Gauss-Jordan elimination with partial pivoting on copies.
        float[][] a = copy().elements;
        // inv starts as the identity and undergoes every row operation applied to a; once a has
        // been reduced to the identity, inv holds the inverse.
        float[][] inv = new Matrix4().elements;
        for (int col = 0; col < 4; col++) {
            // Picks, from the current row down, the row with the largest absolute value in this
            // column to divide by.
            int pivot = col;
            for (int row = col + 1; row < 4; row++) {
                if (Math.abs(a[row][col]) > Math.abs(a[pivot][col])) {
                    pivot = row;
                }
            }
            // Rows are swapped in both arrays, so inv keeps the same row order as a.
            float[] tmp = a[col];
            a[col] = a[pivot];
            a[pivot] = tmp;
            tmp = inv[col];
            inv[col] = inv[pivot];
            inv[pivot] = tmp;

            float div = a[col][col];
            for (int j = 0; j < 4; j++) {
                a[col][j] /= div;
                inv[col][j] /= div;
            }
            for (int row = 0; row < 4; row++) {
                float f = a[row][col];
                if ((row != col) && (f != 0f)) {
                    for (int j = 0; j < 4; j++) {
                        a[row][j] -= f * a[col][j];
                        inv[row][j] -= f * inv[col][j];
                    }
                }
            }
        }
        target.copyFrom(inv);
    }

    /**
     * Writes the transpose of this matrix into target.
     *
     * @param target The matrix that receives the transpose
     */
    public void transposeTo(Matrix4 target) {
        // A temporary array lets target be this matrix; writing in place would overwrite entries
        // before they are read.
        float[][] t = new float[4][4];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                t[j][i] = elements[i][j];
            }
        }
        target.copyFrom(t);
    }
}
