// Stand-in for ZXing's Data Matrix Encoder interface.
package unnamed;

/** One Data Matrix encodation mode: encodes from state.pos on and may hand over to another mode. */
public interface SymbolEncoder {
    void encode(SymbolEncoderState state);
}
