/*
 * Packs a list of Mat objects into a one-column, two-channel int Mat that holds their native
 * addresses, and unpacks such a Mat back into Mat wrappers around those addresses. Both methods
 * use the same high-then-low word layout, so a Mat built by listToMat can be read back by
 * matToList.
 */
package converters;

import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class MatConverter {
        public static void matToList(Mat m, List<Mat> mats){
            if(mats == null) throw new IllegalArgumentException("mats == null");
            final int num = m.rows();
            if(CvType.CV_32SC2 != m.type() || m.cols() != 1)
                throw new IllegalArgumentException("CvType.CV_32SC2 != m.type() ||  m.cols()!=1\n"+ m);
            // The list is emptied only after both checks pass, so a rejected Mat leaves the
            // caller's list untouched.
            mats.clear();
            // each native address is held as two ints, high word first
            int[]         buff = new int[num*2];
            m.get(0, 0, buff);
            for(int i=0;i<num;i++) {
                long addr =  buff[i*2];
                // The low word is masked to unsigned first; without the mask, a low word of -1
                // would sign-extend and set every bit of the high half.
                addr = (addr<<32)|(buff[i*2+1] & 0xFFFFFFFFL);
                mats.add( new Mat(addr) );
            }
        }
        public static Mat listToMat(List<Mat> mats){
            // A null or empty list yields an empty Mat with no rows rather than a zero-row
            // CV_32SC2 Mat.
            int num = (mats!=null) ? mats.size() : 0;
            final Mat m;
            if(num>0){
                m = new Mat(num, 1, CvType.CV_32SC2);
                int[] buff = new int[num*2];
                for(int i=0;i<num;i++){
                    long addr = mats.get(i).nativeObj;
                    buff[i*2  ] = (int)(addr>>32);
                    buff[i*2+1] = (int)(addr & 0xFFFFFFFF);
                }
                m.put(0, 0, buff);
            }
            else{
                m = new Mat();
            }
            return m;
        }
    }
