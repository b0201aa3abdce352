/*
 * Pairs a BigDecimal value, initially null, with a color built by Color3f's no-argument
 * constructor.
 */
package soltevan.grapher.math;

import java.io.Serializable;
import java.math.BigDecimal;

public class ColorGradient implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public BigDecimal value;
	public Color3f color = new Color3f();
}
