// Entity customization scripts of CustomerMapper (run by the customization registry).

// Values to copy into the new customer where it has none: the display name defaults to the name.
function customerMapperExtension(source, target) {
    return { displayName: source.name };
}

// Reasons to refuse the new customer; none when it is valid.
function validateCustomerMapperExtension(customer) {
    var errors = [];
    if (customer.name == null || String(customer.name).trim() === '') {
        errors.push('name must not be empty');
    }
    return errors;
}
