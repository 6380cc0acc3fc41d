/*
 * Shows a JGraphT directed graph of SimpleNode vertices in a Swing window through JGraphX. The
 * constructor builds one listenable graph, an adapter that mirrors it as cells, a circle layout
 * and zoom controls. show then refills that same graph from the given one, blanks the edge labels,
 * reruns the layout and opens the frame. Because the adapter listens to lg, graphs are copied into
 * it rather than swapped in.
 */
package fr.belmerix.gind.workflow.utils.io;

import com.mxgraph.layout.mxCircleLayout;
import com.mxgraph.swing.mxGraphComponent;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.jgrapht.Graph;
import org.jgrapht.ListenableGraph;
import org.jgrapht.ext.JGraphXAdapter;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.DefaultListenableGraph;

public class JGraphXAdapterDemo extends JPanel {
	private static final long serialVersionUID = 2202072534703043194L;

	private static final Dimension DEFAULT_SIZE = new Dimension(530, 320);

	private final JFrame frame;
	private final ListenableGraph<SimpleNode, DefaultEdge> lg;
	private final JGraphXAdapter<SimpleNode, DefaultEdge> jgxAdapter;
	private final mxCircleLayout layout;

	public JGraphXAdapterDemo(String subTitle) {
		super(new BorderLayout());
		this.frame = new JFrame();
		this.lg = new DefaultListenableGraph<SimpleNode, DefaultEdge>(
				new DefaultDirectedGraph<SimpleNode, DefaultEdge>(DefaultEdge.class));
		// The adapter listens to lg, so each vertex or edge added there later gets its own JGraphX
		// cell.
		this.jgxAdapter = new JGraphXAdapter(lg);
		this.jgxAdapter.setEdgeLabelsMovable(false);
		this.setPreferredSize(DEFAULT_SIZE);
		mxGraphComponent graphComponent = new mxGraphComponent(jgxAdapter);
		graphComponent.setConnectable(false);
		graphComponent.getGraph().setAllowDanglingEdges(false);
		// Wheel rotation below zero (scrolling up) zooms in; any other value, zero included, zooms
		// out.
		graphComponent.addMouseWheelListener(e -> {
			if (e.getWheelRotation() < 0) {
				graphComponent.zoomIn();
			} else {
				graphComponent.zoomOut();
			}
		});
		layout = new mxCircleLayout(jgxAdapter);
		int radius = 100;
		// Centres a circle of radius 100 in the default panel: x0 = 530/2 - 100 = 165 and y0 =
		// 320/2 - 100 = 60.
		layout.setX0((DEFAULT_SIZE.width / 2.0) - radius);
		layout.setY0((DEFAULT_SIZE.height / 2.0) - radius);
		layout.setRadius(radius);
		layout.setMoveCircle(true);
		layout.execute(jgxAdapter.getDefaultParent());

		JButton zoomInButton = new JButton("+");
		zoomInButton.addActionListener(e -> graphComponent.zoomIn());

		JButton zoomOutButton = new JButton("-");
		zoomOutButton.addActionListener(e -> graphComponent.zoomOut());

		JPanel controlPanel = new JPanel();
		controlPanel.add(zoomInButton);
		controlPanel.add(zoomOutButton);

		add(graphComponent, BorderLayout.CENTER);
		add(controlPanel, BorderLayout.SOUTH);

		this.frame.setLayout(new BorderLayout());
		this.frame.add(this, BorderLayout.CENTER);
		this.frame.setTitle("JGraphT Adapter to JGraphX Demo for: " + subTitle);
		// Closing the window disposes only this frame; it does not end the program.
		this.frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}

	public void show(Graph<SimpleNode, DefaultEdge> g) {
		// Keeps a size the user gave the frame earlier, but never less than the 530 x 320 default.
		int width = Math.max(frame.getWidth(), DEFAULT_SIZE.width);
		int height = Math.max(frame.getHeight(), DEFAULT_SIZE.height);
		// Clears the previous graph; the vertex set is copied first so the removal does not walk
		// the set it is changing.
		lg.removeAllVertices(Set.copyOf(lg.vertexSet()));
		g.vertexSet().forEach(lg::addVertex);
		// Edges are recreated from their endpoints, so lg holds new edge objects, not those of g.
		g.edgeSet().forEach(e -> lg.addEdge(g.getEdgeSource(e), g.getEdgeTarget(e)));
		// modify source by removing possible text in the edge
		jgxAdapter.getModel().beginUpdate();
		try {
			// loop over all the edge cells and update the labels
			for (DefaultEdge edge : lg.edgeSet()) {
				Object cell = jgxAdapter.getEdgeToCellMap().get(edge);
				if (cell != null) {
					// update labels here, not view
					jgxAdapter.updateCellSize(cell);
					jgxAdapter.getModel().setValue(cell, "");
				}
			}
		} finally {
			jgxAdapter.getModel().endUpdate();
		}
		jgxAdapter.refresh();
		layout.execute(jgxAdapter.getDefaultParent());
		frame.validate();
		this.frame.pack();
		// pack resizes the frame to preferred sizes, so the width and height taken earlier are set
		// back afterwards.
		frame.setSize(width, height);
		frame.setLocationRelativeTo(null);
		this.frame.setVisible(true);
	}
}
