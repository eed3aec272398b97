package j8;

abstract class r_2 extends p_2 {
}
