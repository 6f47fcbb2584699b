// Customization scripts of the tests: TestMapper has both, PlainMapper none.
var validations = 0;
function testMapperExtension(source, target) {
    return { nickname: source.name, name: 'never copied' };
}
function validateTestMapperExtension(entity) {
    validations++;
    return entity.name ? [] : ['name must not be empty', 'name is required'];
}
function validationCount() {
    return validations;
}
