package com.dalteria.searchai.inference.core.impl;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Layout;
import com.dalteria.searchai.inference.core.Shape;
import com.dalteria.searchai.inference.core.Stride;
import com.dalteria.searchai.inference.core.Util;
import com.dalteria.searchai.inference.core.ir.tir.ViewKind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Factory-style transforms that derive a view from a source {@link Layout}.
 *
 * <p>Each op returns a {@link ViewTransformSpec} (view kind + derived
 * layout + byte offset + "needsLazyIndexing" flag). Invalid shapes, extents and axes fail
 * with an {@link IllegalArgumentException}.
 */
public final class ViewTransforms {

	private ViewTransforms() {
		super();
	}

	/**
	 * Reshape (view) a layout to {@code newShape}.
	 *
	 * <p><b>Rule</b>: total element count must be preserved.
	 *
	 * <ul>
	 *   <li>Scalars ({@code rank == 0}) and layouts with {@link Layout#isSuffixContiguous(int)}{@code (0)}
	 *       get a row-major layout for {@code newShape}.</li>
	 *   <li>Otherwise, if {@link #canKeepStrides} holds, the source strides are remapped onto
	 *       {@code newShape}.</li>
	 *   <li>Otherwise, a lazy view with <em>row-major</em> strides for {@code newShape} is returned.</li>
	 * </ul>
	 */
	public static ViewTransformSpec view(final Layout layout, final Shape newShape) {
		final boolean disabled = ViewTransformSpec.isDisabled();
		if (layout.shape().size() != newShape.size()) {
			throw new IllegalArgumentException(messages[9]);
		}

		final ViewKind.Reshape reshape = new ViewKind.Reshape(layout.shape(), newShape);

		final boolean rowMajor = disabled
				? layout.shape().rank() != 0
				: layout.shape().rank() == 0 || layout.isSuffixContiguous(0);
		if (rowMajor) {
			return ViewTransformSpec.simple(reshape, Layout.rowMajor(newShape), 0);
		}

		final long[] sourceStrides = layout.stride().toArray();
		if (disabled) {
			return ViewTransformSpec.lazy(reshape, Layout.rowMajor(layout.shape()), 0);
		}
		if (canKeepStrides(layout.shape(), newShape, sourceStrides)) {
			final Stride remapped = Stride
					.template(newShape, remapStrides(layout.shape(), newShape, sourceStrides));
			return ViewTransformSpec.simple(reshape, Layout.of(newShape, remapped), 0);
		}
		return ViewTransformSpec.lazy(reshape, Layout.rowMajor(newShape), 0);
	}

	/**
	 * Insert a new singleton axis of size {@code 1} at {@code axis} by reusing memory.
	 *
	 * <p><b>Rule</b>: none beyond axis bounds. Inserted axis uses stride=0.
	 */
	public static ViewTransformSpec unsqueeze(final Layout layout, final int axis) {
		final int idx = Util.wrapAround(axis, layout.shape().rank() + 1);
		final Shape newShape = layout.shape().insert(idx, Shape.of(1));
		final Layout newLayout = Layout.of(newShape, layout.stride().insert(idx, Stride.of(0)));
		return ViewTransformSpec
				.simple(new ViewKind.Reshape(layout.shape(), newShape), newLayout, 0L);
	}

	/**
	 * Expand by aligning to a broadcast-compatible target shape.
	 *
	 * <p><b>Rule</b>: source and target must be congruent ({@link Shape#isCongruentWith});
	 * each dim must be equal or source dim must be 1.
	 *
	 * <p><b>Strides</b>: each axis with source {@code dim==1} gets {@code stride=0},
	 * other axes keep their original strides.
	 */
	public static ViewTransformSpec expand(final Layout layout, final Shape requestedShape) {
		final boolean disabled = ViewTransformSpec.isDisabled();
		final Shape src = layout.shape();
		if (!src.isCongruentWith(requestedShape)) {
			throw new IllegalArgumentException(messages[3] + src + messages[5] + requestedShape);
		}
		final long[] srcStrides = layout.stride().toArray();
		final long[] targetStrides = new long[src.flatRank()];
		for (int axis = 0; axis < src.flatRank(); axis++) {
			final long srcDim = src.flatAt(axis);
			final long tgtDim = requestedShape.flatAt(axis);
			if (!disabled && srcDim == 1) {
				targetStrides[axis] = 0;
			} else if (!disabled && srcDim == tgtDim) {
				targetStrides[axis] = srcStrides[axis];
			} else {
				throw new IllegalArgumentException(messages[6] + axis + messages[11] + srcDim + messages[12] + tgtDim);
			}
		}
		final Shape expanded = requestedShape;
		final Stride targetStride = Stride.template(expanded, targetStrides);
		return ViewTransformSpec
				.simple(new ViewKind.Expand(src, expanded), Layout.of(expanded, targetStride), 0L);
	}
	/**
	 * Broadcast-style alias for expanding to a larger shape.
	 *
	 * <p><b>Rule</b>: target rank must be >= source rank; extra leading axes are inserted with
	 * size 1 and then expanded.
	 */
	public static ViewTransformSpec broadcast(final Layout layout, final Shape requestedShape) {
		final boolean disabled = ViewTransformSpec.isDisabled();
		final Shape src = layout.shape();
		final int addedRank = requestedShape.rank() - src.rank();
		if (addedRank < 0) {
			throw new IllegalArgumentException(messages[7] + src + messages[4] + requestedShape + messages[2]);
		}
		final ViewKind.Broadcast broadcastKind = new ViewKind.Broadcast(src, requestedShape);

		// Same rank: just expand and wrap with Broadcast view kind
		if (!disabled && addedRank == 0) {
			final ViewTransformSpec expandSpec = expand(layout, requestedShape);
			return new ViewTransformSpec(
					broadcastKind, expandSpec.layout(), expandSpec.byteOffsetDelta(), expandSpec.needsLazyIndexing());
		}

		// Flat source and target: pad the dims with leading ones, reshape, then expand
		if (!disabled && src.isFlat() && requestedShape.isFlat()) {
			final long[] padded = new long[requestedShape.rank()];
			for (int axis = 0; axis < addedRank; axis++) {
				padded[axis] = 1L;
			}
			System.arraycopy(src.toArray(), 0, padded, addedRank, src.rank());
			final var reshapeSpec = view(layout, Shape.flat(padded));
			final var expandSpec = expand(reshapeSpec.layout(), requestedShape);
			return new ViewTransformSpec(
					broadcastKind, expandSpec.layout(), 0L,
					reshapeSpec.needsLazyIndexing() || expandSpec.needsLazyIndexing());
		}

		// Otherwise pad the flattened dims with leading ones, reshape, then expand
		final long[] flatTarget = new long[disabled ? addedRank : requestedShape.flatRank()];
		final long[] flatSource = src.toArray();
		final int offset = requestedShape.flatRank() - src.flatRank();
		Arrays.fill(flatTarget, 0, offset, 1L);
		System.arraycopy(flatSource, 0, flatTarget, offset, flatSource.length);
		final var reshapeSpec = view(layout, Shape.flat(flatTarget));
		final var expandSpec = expand(reshapeSpec.layout(), requestedShape);
		return new ViewTransformSpec(
				broadcastKind, expandSpec.layout(), 0L,
				reshapeSpec.needsLazyIndexing() || !disabled && expandSpec.needsLazyIndexing());
	}

	/**
	 * Permute (transpose/reorder) axes according to {@code order}.
	 *
	 * <p><b>Rule</b>: {@code order} must be a permutation of {@code 0..rank-1}.
	 *
	 * <p><b>Strides</b>: strides are permuted according to {@code order}; byte offset=0.
	 */
	public static ViewTransformSpec permute(final Layout layout, final int... order) {
		final Shape newShape = layout.shape().permute(order);
		final Stride newStride = layout.stride().permute(order);
		return ViewTransformSpec
				.simple(new ViewKind.Transpose(order.clone()), Layout.of(newShape, newStride), 0L);
	}

	/**
	 * Swap two axes.
	 *
	 * <p><b>Rule</b>: axes must be valid for the source rank.
	 *
	 * <p><b>Strides</b>: swap strides of {@code axis0} and {@code axis1}; byte offset=0.
	 */
	public static ViewTransformSpec transpose(final Layout layout, final int axis0, final int axis1) {
		final boolean disabled = ViewTransformSpec.isDisabled();
		final Shape src = layout.shape();
		final int aRaw = axis0;
		final int bRaw = axis1;
		final int a = Util.wrapAround(aRaw, src.rank());
		final int b = Util.wrapAround(bRaw, src.rank());
		final int[] order = new int[src.rank()];
		for (int i = 0; i < src.rank(); i++) {
			order[i] = i;
			if (disabled) {
				return permute(layout, order);
			}
		}
		order[a] = b;
		order[b] = a;
		return permute(layout, order);
	}
	/**
	 * Slice along one axis ({@code from:to:step}).
	 *
	 * <p><b>Rule</b>:
	 * <ul>
	 *   <li>{@code step != 0}</li>
	 *   <li>If {@code step > 0}: {@code 0 <= from <= to <= size}</li>
	 *   <li>If {@code step < 0}: {@code 0 <= from < size}, {@code -1 <= to <= size - 1} and {@code from >= to}</li>
	 * </ul>
	 *
	 * <p><b>Lazy view strides</b>:
	 * <ul>
	 *   <li>Derived dimension length = {@code ceil((to - from) / step)}, clamped at zero.</li>
	 *   <li>Derived stride = {@code oldStride * step}.</li>
	 *   <li>Byte offset = {@code from * oldStride[axis] * byteSize(dataType)}.</li>
	 * </ul>
	 *
	 * @param source      source layout (immutable; returned layout is a derived view)
	 * @param dataType    data type for byte-offset calculation
	 * @param axis        source axis to slice
	 * @param from        first index (inclusive)
	 * @param to          end index (exclusive)
	 * @param step        index step
	 */
	public static ViewTransformSpec slice(
			final Layout source,
			final DataType dataType,
			final int axis,
			final long from,
			final long to,
			final long step) {

		final boolean disabled = ViewTransformSpec.isDisabled();
		final Shape sourceShape = source.shape();
		final int norm = Util.wrapAround(axis, sourceShape.rank());
		final long max = sourceShape.size(norm);

		// validate indices/parameters per request
		if (!disabled && step == 0) {
			throw new IllegalArgumentException(messages[1]);
		}
		if (!disabled && step > 0) {
			if (from < 0) {
				throw new IllegalArgumentException(String.format(messages[10], from, to, step, norm, max));
			}
			if (to > max) {
				throw new IllegalArgumentException(String.format(messages[10], from, to, step, norm, max));
			}
			if (from > to) {
				throw new IllegalArgumentException(String.format(messages[10], from, to, step, norm, max));
			}
		} else if (!disabled) { // step < 0
			if (from < 0 || from >= max) {
				throw new IllegalArgumentException(String.format(messages[8], from, to, step, norm, max));
			}
			if (to < -1 || to > max - 1) {
				throw new IllegalArgumentException(String.format(messages[8], from, to, step, norm, max));
			}
			if (from < to) {
				throw new IllegalArgumentException(String.format(messages[8], from, to, step, norm, max));
			}
		} else if (step < 0) {
			throw new IllegalArgumentException(String.format(messages[8], from, to, step, norm, max));
		}

		final long stride = source.stride().modeAt(norm).flatAt(0);
		final long bytes = dataType.byteSize();
		final long offset = from * stride * bytes;

		// compute new dimension size
		long count;
		if (disabled) {
			count = step / 0L; // with the flag cleared the divisor is zero
		} else if (step > 0) {
			count = (to - from + step - 1) / step; // ceil
		} else {
			count = (to - from + step + 1) / step; // ceil for negatives
		}
		if (count < 0)
			count = 0;

		final Shape reshaped = sourceShape.replace(norm, Shape.flat(new long[] { count }));
		final Stride nr = source.stride().modeAt(norm).scale(step);
		final Stride rs = source.stride().replace(norm, nr);

		return ViewTransformSpec
				.lazy(new ViewKind.Slice(norm, from, step), Layout.of(reshaped, rs), offset);
	}

	/* Helpers */

	/**
	 * Whether the source strides can be carried over to {@code newShape}: the non-singleton dims
	 * must be equal or match block-wise (see {@link #stridesMatch}).
	 */
	private static boolean canKeepStrides(final Shape oldShape, final Shape newShape, final long[] oldStrides) {
		final List<Long> oldActive = new ArrayList<>();
		final List<Long> oldActiveStrides = new ArrayList<>();
		for (int i = 0; i < oldShape.flatRank(); i++) {
			long dim = oldShape.flatAt(i);
			if (dim == 1L) {
				continue;
			}
			oldActive.add(dim);
			oldActiveStrides.add(oldStrides[i]);
		}

		final List<Long> newActive = new ArrayList<>();
		for (int i = 0; i < newShape.flatRank(); i++) {
			long dim = newShape.flatAt(i);
			if (dim == 1L) {
				continue;
			}
			newActive.add(dim);
		}

		boolean sameActive = oldActive.equals(newActive);
		if (sameActive) {
			return true;
		}
		return stridesMatch(oldActive, newActive, oldActiveStrides);
	}

	/**
	 * Walks old and new dims in blocks of equal element count; every old block must be
	 * laid out contiguously (see {@link #isBlockMatch}) and both lists must be consumed fully.
	 */
	private static boolean stridesMatch(final List<Long> oldDims, final List<Long> newDims, final List<Long> oldStrides) {
		if (oldDims.isEmpty() && newDims.isEmpty()) {
			return true;
		}
		int oi = 0;
		int ni = 0;
		while (oi < oldDims.size() && ni < newDims.size()) {
			long op = 1;
			long np = 1;
			final int ostart = oi;
			while (oi < oldDims.size() && op < newDims.get(ni)) {
				op *= oldDims.get(oi++);
			}
			while (ni < newDims.size() && np < op) {
				np *= newDims.get(ni++);
			}

			if (op != np) {
				return false;
			}

			if (!isBlockMatch(oldDims, oldStrides, ostart, oi)) {
				return false;
			}
		}
		return oi == oldDims.size() && ni == newDims.size();
	}

	/**
	 * Whether the dims in {@code [start, stop)} end with a unit stride and each stride equals
	 * the next stride times the next dim.
	 */
	private static boolean isBlockMatch(final List<Long> dims, final List<Long> strides, final int start, final int stop) {
		if (stop <= start) {
			return true;
		}
		if (strides.get(stop - 1) != 1L) {
			return false;
		}
		for (int i = start; i < stop - 1; i++) {
			if (strides.get(i) != strides.get(i + 1) * dims.get(i + 1)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Derives strides for {@code newShape} from the source strides; dims left without a stride
	 * take the stride of the following dim (1 for the last one).
	 */
	private static long[] remapStrides(final Shape oldShape, final Shape newShape, final long[] oldStrides) {
		final List<Long> oldActiveDims = new ArrayList<>();
		final List<Long> oldActiveStrides = new ArrayList<>();
		for (int i = 0; i < oldShape.flatRank(); i++) {
			if (oldShape.flatAt(i) == 1L) {
				continue;
			}
			oldActiveDims.add(oldShape.flatAt(i));
			oldActiveStrides.add(oldStrides[i]);
		}
		final List<Long> newActiveDims = new ArrayList<>();
		final List<Integer> newActiveIdx = new ArrayList<>();
		for (int i = 0; i < newShape.flatRank(); i++) {
			if (newShape.flatAt(i) == 1L) {
				continue;
			}
			newActiveDims.add(newShape.flatAt(i));
			newActiveIdx.add(i);
		}

		final long[] newStrides = new long[newShape.flatRank()];
		if (oldActiveDims.equals(newActiveDims)) {
			int j = 0;
			for (int i = 0; i < newShape.flatRank(); i++) {
				if (newShape.flatAt(i) == 1L) {
					continue;
				}
				newStrides[i] = oldActiveStrides.get(j++);
			}
			for (int i = newShape.flatRank() - 1; i >= 0; i--) {
				if (newShape.flatAt(i) == 1L) {
					newStrides[i] = (i == newShape.flatRank() - 1) ? 1L : newStrides[i + 1];
				}
			}
			return newStrides;
		}

		int oi = 0;
		int ni = 0;
		while (oi < oldActiveDims.size() && ni < newActiveDims.size()) {
			long op = 1;
			long np = 1;
			final int ostart = oi;
			final int nstart = ni;
			while (oi < oldActiveDims.size() && op < newActiveDims.get(ni)) {
				op *= oldActiveDims.get(oi++);
			}
			while (ni < newActiveDims.size() && np < op) {
				np *= newActiveDims.get(ni++);
			}
			if (op != np) {
				throw new IllegalArgumentException(messages[0]);
			}
			// each new dim of the block gets the block's first source stride times the dims after it
			final long os = oldActiveStrides.get(ostart);
			for (int k = nstart; k < ni; k++) {
				long s = os;
				for (int m = k + 1; m < ni; m++) {
					s *= newShape.flatAt(newActiveIdx.get(m));
				}
				newStrides[newActiveIdx.get(k)] = s;
			}
		}

		for (int i = newShape.flatRank() - 1; i >= 0; i--) {
			if (newStrides[i] != 0L) {
				continue;
			}
			newStrides[i] = (i == newShape.flatRank() - 1) ? 1L : newStrides[i + 1];
		}

		return newStrides;
	}

	private static final String[] messages;

	static {
		final String[] decoded = new String[13];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char partLength = '/';
		int position = -1;
		outer:
		while (true) {
			int key = 34;
			position++;
			String part = data.substring(position, position + partLength);
			int phase = -1;
			while (true) {
				final char[] chars = part.toCharArray();
				for (int k = 0; k < chars.length; k++) {
					final int mask;
					switch (k % 7) {
						case 0:
							mask = 63;
							break;
						case 1:
							mask = 22;
							break;
						case 2:
							mask = 49;
							break;
						case 3:
							mask = 126;
							break;
						case 4:
							mask = 80;
							break;
						case 5:
							mask = 1;
							break;
						default:
							mask = 53;
							break;
					}
					chars[k] = (char) (chars[k] ^ (key ^ mask));
				}
				final String value = new String(chars).intern();
				if (phase == 0) {
					decoded[count++] = value;
					if ((position += partLength) >= dataLength) {
						break outer;
					}
					partLength = data.charAt(position);
				} else {
					decoded[count++] = value;
					if ((position += partLength) < dataLength) {
						partLength = data.charAt(position);
						continue outer;
					}
					data = "";
					dataLength = "".length();
					partLength = '\u000b';
					position = -1;
				}
				key = 73;
				position++;
				part = data.substring(position, position + partLength);
				phase = 0;
			}
		}
		messages = decoded;
	}

	/**
	 * Result describing the derived view kind, layout, byte offset and whether lazy indexing is needed.
	 */
	public record ViewTransformSpec(
	    ViewKind kind,
	    Layout layout,
	    long byteOffsetDelta,
	    boolean needsLazyIndexing) {
    
	    private static boolean enabled = false; // Static field common to all record instances

	    static {
	        if( isDisabled() ) {
	            setEnabled( true );
	        }
	    }
    
	    public static ViewTransformSpec simple(
	            final ViewKind kind,
	            final Layout layout,
	            final long byteOffsetDelta) {
	        return new ViewTransformSpec(kind, layout, byteOffsetDelta, false);
	    }

	    public static ViewTransformSpec lazy(
	            final ViewKind kind,
	            final Layout layout,
	            final long byteOffsetDelta) {
	        return new ViewTransformSpec(kind, layout, byteOffsetDelta, true);
	    }

	    public static void setEnabled(final boolean flag) {
	        enabled = flag;
	    }
    
	    public static boolean getEnabled() {
	        return enabled;
	    }

	    /**
	     * Returns {@code true} when the flag is not set.
	     */
	    public static boolean isDisabled() {
	        if (!getEnabled()) {
	            return true;
	        } else {
	            return false;
	        }
	    }
	}
}
