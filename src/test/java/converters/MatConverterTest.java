/*
 * Checks that MatConverter packs a list of OpenCV Mats into one Mat of native addresses and
 * unpacks it back into the same Mats. It also checks that unpacking rejects a Mat of the wrong
 * shape or type and a null list. The OpenCV native library is loaded once for the class, before
 * any Mat is built.
 */
package converters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MatConverterTest {
    @BeforeClass
    public static void loadOpenCV() {
        nu.pattern.OpenCV.loadLocally();
    }

    @Test
    public void aListOfMatsGoesIntoOneMatAndBack() {
        Mat first = new Mat(2, 2, CvType.CV_8UC1, new Scalar(7));
        Mat second = new Mat(1, 3, CvType.CV_32F, new Scalar(2.5));
        // Two Mats of different sizes and types give a CV_32SC2 Mat with one row each, and the two
        // 32-bit ints of a row hold one native address.
        Mat packed = MatConverter.listToMat(Arrays.asList(first, second));
        assertEquals(CvType.CV_32SC2, packed.type());
        assertEquals(2, packed.rows());
        // The list starts with a stray Mat, so a size of 2 afterwards shows that its contents are
        // replaced, not appended to.
        List<Mat> mats = new ArrayList<>(Arrays.asList(new Mat()));
        MatConverter.matToList(packed, mats);
        assertEquals(2, mats.size());
        // Equal nativeObj values mean the unpacked Mats wrap the same native data as the
        // originals, so the 2.5 at column 2 still reads back.
        assertEquals(first.nativeObj, mats.get(0).nativeObj);
        assertEquals(second.nativeObj, mats.get(1).nativeObj);
        assertEquals(2.5, mats.get(1).get(0, 2)[0], 0);
        assertTrue(MatConverter.listToMat(null).empty());
    }

    @Test
    public void onlyAOneColumnMatOfAddressesUnpacks() {
        List<Mat> mats = new ArrayList<>();
        assertThrows(IllegalArgumentException.class, () -> MatConverter.matToList(new Mat(2, 1, CvType.CV_8UC1), mats));
        assertThrows(IllegalArgumentException.class, () -> MatConverter.matToList(new Mat(2, 2, CvType.CV_32SC2), mats));
        assertThrows(IllegalArgumentException.class, () -> MatConverter.matToList(new Mat(2, 1, CvType.CV_32SC2), null));
    }
}
