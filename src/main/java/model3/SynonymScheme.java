package model3;

/** A synonym scheme (table SYNSCH synsch_id, name): the synonymy used to merge taxa (rows in SYNONYM). */
public class SynonymScheme {
}
