package j8;

abstract class m_2 extends h_2 {
}
