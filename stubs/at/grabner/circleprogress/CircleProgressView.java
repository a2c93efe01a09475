// Small working stand-in for the CircleProgressView library (not served by a registry): a circular
// progress bar with a centre text and a unit line, holding only the members the app calls.
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private float maxValue = 100;
    private float value = 0;
    private String text = "";
    private String unit = "";
    private float unitSize = 1;
    private boolean seekModeEnabled = false;
    private TextMode textMode = TextMode.PERCENT;
    private UnitPosition unitPosition = UnitPosition.RIGHT_TOP;

    /**
     * Layout attributes are ignored in this stub; the library's view reads its own XML attributes
     * here.
     */
    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setColor(Color.LTGRAY);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setColor(Color.rgb(0, 150, 136));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public float getMaxValue() {
        return maxValue;
    }

    /** Values are kept within 0..maxValue. */
    public void setValue(float value) {
        this.value = Math.max(0, Math.min(value, maxValue));
        invalidate();
    }

    public float getValue() {
        return value;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidate();
    }

    public String getText() {
        return text;
    }

    public void setUnit(String unit) {
        this.unit = unit == null ? "" : unit;
        invalidate();
    }

    public String getUnit() {
        return unit;
    }

    /** Unit text size relative to the default small text. */
    public void setUnitSize(float unitSize) {
        this.unitSize = unitSize;
        invalidate();
    }

    /**
     * The flag is only stored and no touch handling follows, whereas the library lets the user
     * drag the value while seek mode is on.
     */
    public void setSeekModeEnabled(boolean seekModeEnabled) {
        this.seekModeEnabled = seekModeEnabled;
    }

    public boolean isSeekModeEnabled() {
        return seekModeEnabled;
    }

    public void setTextMode(TextMode textMode) {
        this.textMode = textMode;
        invalidate();
    }

    public TextMode getTextMode() {
        return textMode;
    }

    public void setUnitPosition(UnitPosition unitPosition) {
        this.unitPosition = unitPosition;
        invalidate();
    }

    public UnitPosition getUnitPosition() {
        return unitPosition;
    }

    /** The text shown in the centre for the current text mode. */
    public String getShownText() {
        switch (textMode) {
            case TEXT:
                return text;
            case PERCENT:
                return Math.round(maxValue == 0 ? 0 : value / maxValue * 100) + "%";
            default:
                return String.valueOf(Math.round(value));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12;
        rimPaint.setStrokeWidth(stroke);
        barPaint.setStrokeWidth(stroke);
        float left = (getWidth() - size) / 2 + stroke, top = (getHeight() - size) / 2 + stroke;
        arc.set(left, top, left + size - 2 * stroke, top + size - 2 * stroke);
        canvas.drawArc(arc, 0, 360, false, rimPaint);
        canvas.drawArc(arc, -90, maxValue == 0 ? 0 : 360 * value / maxValue, false, barPaint);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        textPaint.setTextSize(size / 4);
        canvas.drawText(getShownText(), cx, cy + size / 12, textPaint);
        textPaint.setTextSize(size / 24 * unitSize);
        boolean unitOnTop = unitPosition == UnitPosition.TOP || unitPosition == UnitPosition.LEFT_TOP || unitPosition == UnitPosition.RIGHT_TOP;
        canvas.drawText(unit, cx, unitOnTop ? cy - size / 6 : cy + size / 4, textPaint);
    }
}
