/*
 * Scores how closely two image files match, from 0 to 1, or returns -1 if either file cannot be
 * read. Both grayscale images are resized to one size derived from the first image's aspect ratio.
 * AKAZE features are then matched by Hamming distance and filtered with a nearest-neighbour ratio
 * test. A RANSAC homography is fitted to the surviving pairs. The score is the fraction of pairs
 * that the homography projects within the distance threshold. The four constructor values set the
 * target side length, the ratio-test percentage, the pixel threshold and the minimum match count.
 */
package com.pelletro.adsys.adsys_duibi;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.DMatch;
import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.calib3d.Calib3d;
import org.opencv.features2d.AKAZE;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

//--这是一个OpenCV的图片匹配对比库--
//--数据在之前已经准备好，等待对比--

public class OpenCVDuibi {

    //--对比标准--
    private int img_jizhun;
    //--模板匹配率--
    private double img_pipeilv;
    //--模板匹配距离--
    private int img_pipei_juli;
    //--模板匹配数量--
    private int img_pipei_count;

    //--开始初始化--
    OpenCVDuibi(Integer jizhun, Double pipeilv, Integer pipeiJuli, Integer pipeiCount){
        img_jizhun = jizhun;
        // The ratio is given as a percentage, so 75 becomes 0.75.
        img_pipeilv = pipeilv/100;
        img_pipei_juli = pipeiJuli;
        img_pipei_count = pipeiCount;
    }

    //--开始匹配--
    public double imageDuibi(String a,String b){
        //--以灰度方式读取两张图片--
        Mat img1 = Imgcodecs.imread(a,Imgcodecs.IMREAD_GRAYSCALE);
        Mat img2 = Imgcodecs.imread(b,Imgcodecs.IMREAD_GRAYSCALE);
        // -1 marks an unreadable file, which keeps it apart from the genuine 0 scores returned
        // below.
        if (img1.empty() || img2.empty()) {
            return -1;
        }

        //--调整图像大小，进行更精准的匹配--

        //-- 首先重新将对比图片调整
        Integer w1 = 0;
        Integer h1 = 0;

        //--宽高比--
        double bili = (double)img1.width()/img1.height();
        //--计算不同的比例关系获得相应的数值--
        if(((int)(100*bili)) > 100){
            //--宽图片--
            System.out.println("比例大于 0");
            w1 = img_jizhun;
            h1 = (int)(img_jizhun/bili);
        }else{
            //--高图片--
            System.out.println("比例小于 0");
            h1 = img_jizhun;
            w1 = (int)(img_jizhun*bili);
        }
        System.out.println("原始宽："+img1.width()+" 高："+img1.height());
        System.out.println("修改宽："+w1+" 高："+h1);
        //--定义存放临时缩放值的矩阵--
        Mat resize_img1 = new Mat();
        Mat resize_img2 = new Mat();
        //--定义重置大小--
        Size dsize = new Size(w1,h1);
        //--缩放这2个矩阵--
        Imgproc.resize(img1, resize_img1, dsize);
        // The second image is forced to the first image's size, so its own aspect ratio is not
        // kept.
        Imgproc.resize(img2, resize_img2, dsize);

        //--创建AKAZE识别器对象--
        AKAZE fd = AKAZE.create();
        //--存放临时的关键点--
        MatOfKeyPoint kpts_1 = new MatOfKeyPoint();
        MatOfKeyPoint kpts_2 = new MatOfKeyPoint();
        //--存放临时的描述符号--
        Mat desc_1 = new Mat();
        Mat desc_2 = new Mat();
        //--开始识别并存放到矩阵中--
        fd.detectAndCompute(resize_img1, new Mat(),kpts_1,desc_1);
        fd.detectAndCompute(resize_img2, new Mat(),kpts_2,desc_2);
        //--开始矩阵匹配--
        DescriptorMatcher matcher = DescriptorMatcher.create(DescriptorMatcher.BRUTEFORCE_HAMMING);
        List<MatOfDMatch> nm = new ArrayList<MatOfDMatch>();
        // The two nearest neighbours of each descriptor are fetched so that the ratio test below
        // can compare them.
        matcher.knnMatch(desc_1, desc_2, nm, 2);
        //--匹配比率--
        float matchesRatio = (float)(img_pipeilv*1.0);
        List<KeyPoint> matched1 = new ArrayList();
        List<KeyPoint> matched2 = new ArrayList();
        List<KeyPoint> kpts1 = kpts_1.toList();
        List<KeyPoint> kpts2 = kpts_2.toList();
        for(int p=0;p<nm.size();p++){
            //--取出循环的元素--
            DMatch[] ptz = nm.get(p).toArray();
            //--process right match--
            if ( ptz.length > 1 && ptz[0].distance < ( matchesRatio * ptz[1].distance ) ) {
                matched1.add(kpts1.get(ptz[0].queryIdx));
                matched2.add(kpts2.get(ptz[0].trainIdx));
            }
        }

        //--由匹配点估计单应性矩阵，少于4对时没有矩阵--
        Mat new_1_8 = new Mat();
        // A homography needs at least four point pairs. With fewer pairs, or if fitting fails, the
        // matrix stays empty and the inlier loop does not run.
        if (matched1.size() >= 4) {
            new_1_8 = Calib3d.findHomography(new MatOfPoint2f(matched1.stream().map(k -> k.pt).toArray(Point[]::new)),
                    new MatOfPoint2f(matched2.stream().map(k -> k.pt).toArray(Point[]::new)), Calib3d.RANSAC, img_pipei_juli);
        }

        //--使用自适应矩阵辅助矫正--
        double inlier_threshold = img_pipei_juli;
        //--计算inner--
        List<KeyPoint> inaner1 = new ArrayList();
        List<KeyPoint> inaner2 = new ArrayList();
        List<DMatch> comliner = new ArrayList<DMatch>() ;
        //--循环计算距离--
        for ( int r=0;r<matched1.size() && !new_1_8.empty();r++) {
            // Each matched point in the first image becomes the homogeneous column [x, y, 1], is
            // multiplied by the 3x3 homography, and is divided by the third component. The
            // resulting point is then compared with its partner's position in the second image.
            Mat col = new Mat(3,1, CvType.CV_64F);
            double[] col1 = new double[(int)(col.total()*col.channels())];
            col1[0] = matched1.get(r).pt.x;
            col1[1] = matched1.get(r).pt.y;
            col1[2] = 1;
            col.put(0,0,col1);
            Mat colres = new Mat();
            Core.gemm(new_1_8, col, 1.0, new Mat(), 0.0, colres);
            colres.get(0,0,col1);
            //--归一化齐次坐标--
            Core.multiply(colres,(new Scalar(1.0/col1[2])),col);
            col.get(0,0,col1);
            double dist = Math.sqrt( Math.pow(col1[0] - matched2.get(r).pt.x, 2) +  Math.pow(col1[1] - matched2.get(r).pt.y, 2));
            // For example, a projected point of (100, 50) against a partner at (103, 54) is 5
            // pixels away, so it counts as an inlier only if the threshold is above 5.
            if (dist < inlier_threshold) {
                //--定义适应矩阵数字  第一个参数：适应矩阵数字 第二个：匹配图片的序号 第三个参数：距离--
                comliner.add(new DMatch(inaner1.size(),inaner2.size(),0));
                inaner1.add(matched1.get(r));
                inaner2.add(matched2.get(r));

            }
            col.release();
            colres.release();
        }

        //--计算匹配率，得到识别准确率 inaner1.size()/matched1.size()--
        double res = (double)inaner1.size()/matched1.size();
        //--匹配数量低于 img_pipei_count 时按 0 处理--
        if(matched1.size() < img_pipei_count || matched1.isEmpty()){
            res = 0;
        }

        //--输出匹配结果--
        System.out.println("A-KAZE 匹配结果");
        System.out.println("*******************************");
        System.out.println("＃Keypoints 1：\t" + kpts1.size());
        System.out.println("＃Keypoints 2：\t" + kpts2.size());
        System.out.println("＃Matches：\t" + matched1.size());
        System.out.println("＃Inliers：\t" + inaner1.size());
        System.out.println("＃Inliers Ratio：\t" + res);

        // Returns -1 only for an unreadable file. Otherwise the value is the inlier fraction,
        // between 0 and 1.
        return res;
    }

}
