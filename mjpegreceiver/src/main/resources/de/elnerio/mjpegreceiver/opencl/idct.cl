/*
 * Inverse DCT of one 8x8 block per work item (AAN float algorithm).
 *
 * in:  64 quantised coefficients a block, the coefficient of row r and column c at c*8+r,
 *      blocks in raster order, get_global_size(0) blocks a row.
 * dq:  64 entries, quantiser times the AAN factors of its row and column, at slot c*8+r.
 * out: a plane get_global_size(0)*8 bytes wide; block (x, y) fills rows y*8..y*8+7 and
 *      columns x*8..x*8+7, level-shifted by +128 and clamped to 0..255.
 */

void idct8(float *v)
{
	float tmp0 = v[0];
	float tmp1 = v[2];
	float tmp2 = v[4];
	float tmp3 = v[6];
	float tmp10 = tmp0 + tmp2;
	float tmp11 = tmp0 - tmp2;
	float tmp13 = tmp1 + tmp3;
	float tmp12 = (tmp1 - tmp3) * 1.414213562f - tmp13;
	tmp0 = tmp10 + tmp13;
	tmp3 = tmp10 - tmp13;
	tmp1 = tmp11 + tmp12;
	tmp2 = tmp11 - tmp12;

	float tmp4 = v[1];
	float tmp5 = v[3];
	float tmp6 = v[5];
	float tmp7 = v[7];
	float z13 = tmp6 + tmp5;
	float z10 = tmp6 - tmp5;
	float z11 = tmp4 + tmp7;
	float z12 = tmp4 - tmp7;
	tmp7 = z11 + z13;
	tmp11 = (z11 - z13) * 1.414213562f;
	float z5 = (z10 + z12) * 1.847759065f;
	tmp10 = 1.082392200f * z12 - z5;
	tmp12 = -2.613125930f * z10 + z5;
	tmp6 = tmp12 - tmp7;
	tmp5 = tmp11 - tmp6;
	tmp4 = tmp10 + tmp5;

	v[0] = tmp0 + tmp7;
	v[7] = tmp0 - tmp7;
	v[1] = tmp1 + tmp6;
	v[6] = tmp1 - tmp6;
	v[2] = tmp2 + tmp5;
	v[5] = tmp2 - tmp5;
	v[4] = tmp3 + tmp4;
	v[3] = tmp3 - tmp4;
}

__kernel void idct(__global const short *in, __global const float *dq, __global uchar *out)
{
	const int bx = get_global_id(0);
	const int by = get_global_id(1);
	const int blocksX = get_global_size(0);
	__global const short *blk = in + (by * blocksX + bx) * 64;
	float ws[64];
	float v[8];

	/* rows: for each vertical frequency r, the horizontal frequencies c */
	for (int r = 0; r < 8; r++) {
		for (int c = 0; c < 8; c++) {
			v[c] = blk[c * 8 + r] * dq[c * 8 + r];
		}
		idct8(v);
		for (int x = 0; x < 8; x++) {
			ws[r * 8 + x] = v[x];
		}
	}

	/* columns, then the final division by 8 and the level shift */
	const int stride = blocksX * 8;
	__global uchar *dst = out + by * 8 * stride + bx * 8;
	for (int x = 0; x < 8; x++) {
		for (int r = 0; r < 8; r++) {
			v[r] = ws[r * 8 + x];
		}
		idct8(v);
		for (int y = 0; y < 8; y++) {
			dst[y * stride + x] = convert_uchar_sat(floor(v[y] * 0.125f + 128.5f));
		}
	}
}
