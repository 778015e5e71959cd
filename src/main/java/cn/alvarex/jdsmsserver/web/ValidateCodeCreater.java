/*
 * Generates numeric verification-code images. randomNum builds a string of digits with no two
 * neighbours equal, and CheckCodes draws a string on a white, framed image, giving each character
 * a random colour and font and alternating its height. doGet joins the two: it stores a 4-digit
 * code in the session attribute randomCode and then writes the image as PNG. main draws the same
 * kind of image into code.png in the working directory.
 */
package cn.alvarex.jdsmsserver.web;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ValidateCodeCreater extends HttpServlet {

    static {
        System.setProperty("java.awt.headless", "true");  //让AWT在无显示的服务器上可以正常运行
    }

    /**
     * 产生随机数字符串 n为长度
     */
    public String randomNum(int n) {
        // Only indexes 0 to 8 are ever picked, so the digit 9 never appears.
        String strchar = "0,1,2,3,4,5,6,7,8,9";
        String[] vcArray = strchar.split(",");
        String vNum = "";//记录产生的随机数
        int temp = -1;//为了防止生成相邻相同的数

        Random rand = new SecureRandom();
        for (int i = 1; i < n + 1; i++) {
            int t = rand.nextInt(9);//出现0-8的随机整数
            // A repeated neighbour restarts the whole string rather than redrawing one digit; for
            // n = 4, an attempt succeeds with chance (8/9)^3, about 0.70. For n of 0 or less, the
            // result is an empty string.
            if (temp != -1 && temp == t) {
                return randomNum(n);//如果与上一位相同递归重新来过
            }
            temp = t;//记住上一位
            vNum += vcArray[t];//得出第n位的值
        }
        return vNum;
    }

    /**
     * 生成验证码图片
     * @param checkCode 要画的内容
     * @param width  画图的宽度
     * @param height 画图的高度
     * @param fontSize   画图的字体大小
     * @param cx 画图到屏幕左边的间距
     * @param cy 画图到屏幕上边的间距
     * @param align 字符之间的间距
     * @param vlign 字符之间上下间隔
     * @return 验证码图片
     */
    public BufferedImage CheckCodes(String checkCode, int width, int height, int fontSize, int cx, int cy, int align, int vlign) {
        // Colours and fonts come from a plain Random, while the digits come from SecureRandom.
        Random rand = new Random();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();//产生Image对象的Graphics对象,改对象可以在图像上进行各种绘制操作         
        g.setColor(Color.white);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());

        Color[] cs = {Color.BLACK, Color.RED, Color.BLUE, Color.GREEN, Color.ORANGE, Color.DARK_GRAY, Color.CYAN, Color.PINK};
        String[] font = {"Verdana", "Microsoft Sans Serif", "Comic Sans MS", "Arial", "宋体", "新宋体"};

        for (int i = 0; i < checkCode.length(); i++) {   
            int cindex = rand.nextInt(cs.length);
            int findex = rand.nextInt(font.length);
            // Font names not installed on the server fall back to Java's default font.
            Font f = new Font(font[findex], Font.BOLD, fontSize);
            g.setFont(f);
            g.setColor(cs[cindex]);
            // Character i is drawn at x = cx + i * align; with doGet's values (cx 4, align 20, cy
            // 8, vlign 9), the x positions are 4, 24, 44, 64 and the baselines alternate between
            // 26 and 17.
            int ii = 2;
           if ((i + 1) % 2 == 0) { //奇偶字符上下错开
               ii = 1;               
            }    
           g.drawString(checkCode.substring(i, i + 1), cx + i * align, cy + (ii) * vlign );         
        }
        g.setColor(Color.BLACK);
        // The frame uses width - 1 and height - 1 so the bottom and right edges stay inside the
        // image.
        g.drawRect(0, 0, image.getWidth() - 1, image.getHeight() - 1);// 画边框
        g.dispose();
        return image;        
    }

    /**
     * 输出4位数字验证码图片，验证码存入会话属性 randomCode
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String code = randomNum(4);
        // The code is put in the session before the image is written, so a later request can
        // compare against it; a new session is created if none exists.
        req.getSession(true).setAttribute("randomCode", code);
        resp.setContentType("image/png");
        // no-cache makes each request fetch a fresh image instead of one whose code no longer
        // matches the session.
        resp.setHeader("Cache-Control", "no-cache");
        ImageIO.write(CheckCodes(code, 90, 30, 20, 4, 8, 20, 9), "png", resp.getOutputStream());
    }

    public static void main(String[] args) {
        ValidateCodeCreater c = new ValidateCodeCreater();
        String str = c.randomNum(4);

        BufferedImage image = c.CheckCodes(str, 90, 30, 20, 4, 8, 20, 9);
        try{
            FileOutputStream f = new FileOutputStream("code.png");
            ImageIO.write(image, "png", f);        
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch (IOException e) {  
                   e.printStackTrace();      
           }    
    }
}
