/*
 * Builds a three-series line chart of monthly rainfall and a one-series pie chart of fruit sales,
 * then either shows both or writes them as PNG files. When a folder argument is given, write
 * paints each chart into an off-screen image and saves it, and main returns before any window
 * opens. Otherwise both charts share a two-column frame, and closing it ends the program.
 */
import com.bridalix.chart.ChartRenderer;
import com.bridalix.chart.GenericChart;
import com.bridalix.chart.LineChart;
import com.bridalix.chart.PieChart;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

// Shows a line chart and a pie chart side by side in a window. Given a folder, it paints both into PNG
// files there instead (servlet mode) and exits.
//   java -cp target/classes examples/ChartDemo.java [folder]
public class ChartDemo {

  public static void main(String[] args) throws IOException {
    LineChart line = new LineChart(3, 6);
    line.setTitle("Rainfall per month (mm)");
    line.setTitleOn(true);
    line.setSampleValues(0, new double[] {42, 38, 51, 60, 48, 30});
    line.setSampleValues(1, new double[] {70, 64, 58, 45, 40, 52});
    line.setSampleValues(2, new double[] {12, 20, 26, 33, 28, 18});
    // Only the upper value of range 0 is set; its lower value keeps its default of 0, so the graph
    // spans 0 to 80.
    line.setRange(0, 80);
    line.setSampleLabels(new String[] {"Jan", "Feb", "Mar", "Apr", "May", "Jun"});
    line.setSampleLabelsOn(true);
    line.setSampleLabelStyle(ChartRenderer.BELOW);
    line.setSeriesLabels(new String[] {"Bergen", "Galway", "Madrid"});
    line.getLegend().setLegendOn(true);
    for (int i = 0; i < 3; i++) {
      line.setSampleHighlightOn(i, true);
      line.setSampleHighlightStyle(i, i);
    }

    PieChart pie = new PieChart(1, 5);
    pie.setTitle("Fruit sold");
    pie.setTitleOn(true);
    pie.setSampleValues(0, new double[] {35, 20, 15, 18, 12});
    pie.setSampleLabels(new String[] {"Apples", "Pears", "Plums", "Cherries", "Figs"});
    pie.setSampleLabelsOn(true);
    pie.setSampleLabelStyle(ChartRenderer.OUTSIDE);
    // With one series, the percent total is the sum of the absolute values of the five samples,
    // which is 100, so Apples is labelled 35%.
    pie.setPercentLabelsOn(true);
    pie.setPercentLabelStyle(ChartRenderer.INSIDE);
    pie.set3DModeOn(true);
    pie.getLegend().setLegendOn(true);

    if (args.length > 0) {
      File folder = new File(args[0]);
      folder.mkdirs();
      write(line, new File(folder, "line.png"));
      write(pie, new File(folder, "pie.png"));
      return;
    }

    Frame frame = new Frame("Chart demo");
    frame.setLayout(new GridLayout(1, 2));
    frame.add(line);
    frame.add(pie);
    frame.setSize(1000, 450);
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        e.getWindow().dispose();
        // Ends the VM, which the AWT event thread would otherwise keep running.
        System.exit(0);
      }
    });
    frame.setVisible(true);
  }

  // Paints the chart in servlet mode straight into an image, as a server does.
  static void write(GenericChart chart, File file) throws IOException {
    chart.setServletModeOn(true);
    // Must come before paint: getGraphBounds works from getSize(), and a component that was never
    // laid out is 0 by 0, which would leave the graph no room in the 500 by 400 image.
    chart.setSize(500, 400);
    BufferedImage image = new BufferedImage(500, 400, BufferedImage.TYPE_INT_ARGB);
    chart.paint(image.getGraphics());
    ImageIO.write(image, "png", file);
    System.out.println("wrote " + file);
  }
}
